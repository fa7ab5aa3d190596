/*
 * Entry point for release requests. A set request rewrites the URL with query parameters and keeps
 * the original beside it, while a load request passes the URL unchanged; both reach ReleaseState
 * as requests. A null URL is reported on the shared PlayerException channel instead. Overlay
 * presses are moved onto the player thread's executor and become warmed-release requests. The
 * native-controls flag is delegated to PlaybackManager.
 */
package com.calbeto.pdk.player.impl.shared;

import com.calbeto.adk.player.thread.api.HasPlayerThread;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.error.api.HasPlayerExceptionListener;
import com.calbeto.pdk.error.api.PlayerException;
import com.calbeto.pdk.player.api.shared.PlaybackManager;
import com.calbeto.pdk.player.api.shared.PlayerPresenter;
import com.calbeto.pdk.state.api.ReleaseState;
import com.calbeto.pdk.state.api.ReleaseStateData;
import com.calbeto.pdk.warming.view.api.shared.HasOverlayButtonValueChangeHandler;
import com.calbeto.pdk.warming.view.api.shared.OverlayButtonValue;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.inject.Inject;

/**
 * Hands release URLs to the release state, and a press on the play overlay as a request to set
 * the warmed release. Runs on the player thread.
 */
public class PlayerPresenterDefaultImpl implements PlayerPresenter
{
  private final ReleaseState releaseState;
  private final PlaybackManager playbackManager;
  private final HasPlayerExceptionListener hasPlayerExceptionListener;
  private final ApplySetReleaseQueryParamsToURI applySetReleaseQueryParamsToURI = new ApplySetReleaseQueryParamsToURI();

  @Inject
  public PlayerPresenterDefaultImpl(final ReleaseState releaseState,
                                    final PlaybackManager playbackManager,
                                    final HasOverlayButtonValueChangeHandler hasOverlayButtonValueChangeHandler,
                                    final HasPlayerThread hasPlayerThread,
                                    final HasPlayerExceptionListener hasPlayerExceptionListener)
  {
    this.releaseState = releaseState;
    this.playbackManager = playbackManager;
    this.hasPlayerExceptionListener = hasPlayerExceptionListener;

    // Presses arrive on the UI thread, or on the customer's through the standby control.
    hasOverlayButtonValueChangeHandler.getOverlayButtonValueChangeHandler().addValueChangeHandler(new ValueChangeHandler<OverlayButtonValue>()
    {
      @Override
      public void onValueChange(final ValueChangeEvent<OverlayButtonValue> event)
      {
        // Once the player thread's executor is shut down, presses are dropped, because submit
        // would otherwise be rejected by the executor.
        if (hasPlayerThread.getPlayerThread().asExecutorService().isShutdown())
        {
          return;
        }
        hasPlayerThread.getPlayerThread().asExecutorService().submit(new Runnable()
        {
          @Override
          public void run()
          {
            releaseState.input(ReleaseState.Action.REQUEST_SET_WARMED_RELEASE, new ReleaseStateData());
          }
        });
      }
    });
  }

  @Override
  public void setReleaseUrl(final URL url)
  {
    if (url == null)
    {
      // A null URL does not throw: it becomes a PlayerException, and the call does nothing else.
      firePlayerException("setReleaseUrl called without a release URL");
      return;
    }
    final ReleaseStateData releaseStateData = new ReleaseStateData();
    // The original URL is kept beside the rewritten one, so ReleaseState gets both.
    releaseStateData.setOriginalReleaseURI(url);
    try
    {
      // The URL goes to URI for the query helper and back to URL, and either conversion can fail.
      // For example, a path containing a space makes toURI throw.
      releaseStateData.setReleaseURI(applySetReleaseQueryParamsToURI.apply(url.toURI()).toURL());
    }
    catch (final URISyntaxException | MalformedURLException e)
    {
      // a URL the query cannot be added to is fetched as given
      releaseStateData.setReleaseURI(url);
    }
    releaseState.input(ReleaseState.Action.REQUEST_SET_RELEASE, releaseStateData);
  }

  @Override
  public void loadReleaseUrl(final URL url)
  {
    if (url == null)
    {
      firePlayerException("loadReleaseUrl called without a release URL");
      return;
    }
    final ReleaseStateData releaseStateData = new ReleaseStateData();
    // Unlike setReleaseUrl, no query parameters are added: the fetched URI and the original URI
    // are the same URL.
    releaseStateData.setReleaseURI(url);
    releaseStateData.setOriginalReleaseURI(url);
    releaseState.input(ReleaseState.Action.REQUEST_LOAD_RELEASE, releaseStateData);
  }

  private void firePlayerException(final String message)
  {
    // Both codes are 0 because the error comes from a bad argument, not from a media source.
    hasPlayerExceptionListener.fireEvent(new ValueChangeEvent<PlayerException>(new PlayerException(message, 0, 0)));
  }

  @Override
  public void setUseNativeControls(final boolean useNativeControls)
  {
    // Delegates to the injected PlaybackManager; in PlaybackManagerDefaultImpl that reaches
    // PlaybackPlayer.
    playbackManager.setUseNativeControls(useNativeControls);
  }

  @Override
  public boolean getUseNativeControls()
  {
    return playbackManager.getUseNativeControls();
  }
}
