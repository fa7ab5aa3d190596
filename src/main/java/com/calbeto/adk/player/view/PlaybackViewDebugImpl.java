/*
 * A text view that stands in for the video surface: play only shows the media URI as text, and the
 * pause, stop and native-control calls do nothing, so the player flow can run without real
 * playback.
 */
package com.calbeto.adk.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calbeto.adk.player.impl.VideoEngineAndroidImpl;

import java.net.URI;

/**
 *  Lightweight view stub used for debugging the player without doing a full playback scenario
 */
public class PlaybackViewDebugImpl extends TextView implements VideoEngineAndroidImpl.VideoPlaybackView
{

  public PlaybackViewDebugImpl(Context context)  { super(context); }

  public PlaybackViewDebugImpl(Context context, AttributeSet attrs)  { super(context, attrs); }

  public PlaybackViewDebugImpl(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  @Override
  public void showNativeControls(boolean showControls)
  {
    // noop
  }

  @Override
  public void play(URI mediaURI)
  {
    // A null URI makes this throw NullPointerException, so callers must pass one.
    setText(mediaURI.toString());
  }

  @Override
  public void pause(boolean pause)
  {
    // noop
  }

  @Override
  public void stopPlayback()
  {
    // noop
  }
}
