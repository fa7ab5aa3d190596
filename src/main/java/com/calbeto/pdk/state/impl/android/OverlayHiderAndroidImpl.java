/*
 * Passes overlay commands to the injected WarmingOverlayView: warming show and hide go through
 * directly, the show carrying the thumbnail URL, while showOverlay and hideOverlay map to the
 * view's play overlay.
 */
package com.calbeto.pdk.state.impl.android;

import com.calbeto.pdk.state.api.OverlayHider;
import com.calbeto.pdk.warming.view.api.shared.WarmingOverlayView;

import java.net.URL;

import javax.inject.Inject;

public class OverlayHiderAndroidImpl implements OverlayHider
{
  private WarmingOverlayView overlayView;

  @Inject
  public OverlayHiderAndroidImpl(WarmingOverlayView overlayView)
  {
    this.overlayView = overlayView;
  }

  @Override
  public void hideWarming()
  {
    overlayView.hideWarming();
  }

  @Override
  public void showWarming(URL thumbnailURI)
  {
    overlayView.showWarming(thumbnailURI);
  }

  @Override
  public void showOverlay()
  {
    overlayView.showPlayOverlay();
  }

  @Override
  public void hideOverlay()
  {
    overlayView.hidePlayOverlay();
  }


}
