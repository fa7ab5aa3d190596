package com.calbeto.pdk.warming.view.api.shared;

/**
 * The play button shown over the warmed release.
 */
public interface PlayOverlayView {
  void show();

  void hide();
}
