/*
 * A VideoView that carries out the player's playback commands: play makes it visible, sets the URI
 * and starts, and stopPlayback pauses, stops and hides it. The useNativeControls flag, set through
 * showNativeControls, decides whether play attaches a media controller and whether stop removes
 * it; turning the flag off also detaches any controller at once.
 */
package com.calbeto.adk.player.view;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.calbeto.adk.player.impl.MediaControlsImpl;
import com.calbeto.adk.player.impl.VideoEngineAndroidImpl;

import java.net.URI;

public class PlaybackViewDefaultImpl extends VideoView implements VideoEngineAndroidImpl.VideoPlaybackView
{
  /**
   *  True when running on Ice Cream Sandwich (Android 4.0)
   */
  private final static boolean isIceCreamSandwich = Build.VERSION.RELEASE.startsWith("4.0");

  public PlaybackViewDefaultImpl(Context context)  { super(context); }

  public PlaybackViewDefaultImpl(Context context, AttributeSet attrs)  { super(context, attrs); }

  public PlaybackViewDefaultImpl(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  @Override
  public void play(URI mediaURI)
  {
    setVisibility(View.VISIBLE);
    // The java.net.URI is carried over to an android.net.Uri through its string form.
    super.setVideoURI(Uri.parse(mediaURI.toString()));
    start();
    updateShowNativeControls(true);
  }

  @Override
  public void pause(boolean pause)
  {
    // pause(false) resumes through start; the no-argument pause resolves to VideoView's own
    // method, not this overload.
    if (pause)
      pause();
    else
      start();
  }

  @Override
  public void stopPlayback()
  {
    // The controller is dropped while useNativeControls still applies, and the view is hidden
    // last.
    pause(true);
    super.stopPlayback();
    updateShowNativeControls(false);
    setVisibility(View.INVISIBLE);
  }

  /**
   * Starts false, so play shows no controller until showNativeControls(true) is called.
   */
  private boolean useNativeControls;

  @Override
  public void showNativeControls(boolean useNativeControls)
  {
    this.useNativeControls = useNativeControls;

    if (!useNativeControls)
      setMediaController(null);
  }

  private void updateShowNativeControls(boolean showControls)
  {
    if (!useNativeControls) return;

    if (showControls)
    {
      // A new controller is made on each play, then attached, anchored to this view and bound to
      // it as its player before it is shown.
      MediaController controls = new MediaControlsImpl(getContext());
      setMediaController(controls);
      controls.setAnchorView(this);
      controls.setMediaPlayer(this);
      controls.show();
    }
    else
      setMediaController(null);
  }
}
