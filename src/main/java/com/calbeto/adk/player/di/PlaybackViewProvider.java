package com.calbeto.adk.player.di;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calbeto.adk.player.impl.VideoEngineAndroidImpl;
import com.calbeto.adk.player.view.PlaybackViewDefaultImpl;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

/**
 * This UI only class is in essence just plumbing. It instantiates the PlaybackView
 * and adds it to the playerView
 */
public class PlaybackViewProvider implements Provider<VideoEngineAndroidImpl.VideoPlaybackView>
{
  private final ViewGroup playerView; // injected

  @Inject
  public PlaybackViewProvider(@Named("playerView") ViewGroup playerView)
  {
    this.playerView = playerView;
  }

  @Override
  public VideoEngineAndroidImpl.VideoPlaybackView get()
  {
    // Each call creates a new view and adds it at index 0, so it is drawn beneath any children
    // already in playerView.
    PlaybackViewDefaultImpl videoPlaybackView = new PlaybackViewDefaultImpl(playerView.getContext());
    // Fill the parent and center in it, so the video stays in the middle of the player view
    // whatever its size.
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    lp.addRule(RelativeLayout.CENTER_VERTICAL);

    // inject the video view into it's parent
    playerView.addView(videoPlaybackView, 0, lp);
    return videoPlaybackView;
  }
}
