/*
 * Hides and restores the video container by animating its size rather than its visibility, while
 * pausing playback and muting or unmuting the music stream. Pausing and audio changes happen at
 * once on the calling thread; all view work is posted to the player's UI thread. hide() records
 * the container's size the first time it runs, and show() animates back to that size. OnHide fires
 * when the shrink animation ends, and OnShow fires when the restore animation ends.
 */
package com.calbeto.adk.videokernel.impl.android.hls.state;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.calbeto.adk.playback.normalizer.api.Pauseable;
import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.event.HasValueChangeHandlersTrait;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.util.log.debug.Debug;

public class CanShowHideDefaultImpl implements HLSPlaybackbackState.CanShow, HLSPlaybackbackState.CanHide {
    private final HasValueChangeHandlers<HLSPlaybackbackState.CanShow.OnShow> onShowValueChangeHandler = new HasValueChangeHandlersTrait<HLSPlaybackbackState.CanShow.OnShow>();
    private final HasValueChangeHandlers<HLSPlaybackbackState.CanHide.OnHide> onHideValueChangeHandler = new HasValueChangeHandlersTrait<HLSPlaybackbackState.CanHide.OnHide>();

    private final Pauseable pauseable;
    private final View videoPlayerContainer;
    private final ViewGroup player;
    private final AudioManager audioManager;

    /**
     * Size captured by the first hide(); -1 means none yet. Neither field is reset afterwards, so
     * later hides keep the first recorded size, e.g. a 1280x720 container stays remembered as
     * 1280x720.
     */
    private int lastHeight = -1;
    private int lastWidth = -1;

    public CanShowHideDefaultImpl(ViewGroup player, View videoPlayerContainer, Pauseable pauseable, Context context) {
        this.player = player;
        this.videoPlayerContainer = videoPlayerContainer;
        this.pauseable = pauseable;
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void show() {

        // A volume of 0 or below counts as muted; show() then clears the mute whether or not
        // hide() set it.
        boolean wasMuted = audioManager.getStreamVolume( AudioManager.STREAM_MUSIC) <= 0;
        if (wasMuted)
        {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }

        player.post(new Runnable()
        {
            public void run()
            {
                videoPlayerContainer.invalidate();

                // restore the size remembered by the last hide
                if (lastHeight != -1 && lastWidth != -1)
                {
                    // Runs only after a hide() has stored a size; otherwise no animation starts
                    // and this show() fires no OnShow event.
                    Animation resizeAnimation = new ResizeAnimation(videoPlayerContainer, lastWidth, lastHeight);

                    resizeAnimation.setAnimationListener(new Animation.AnimationListener()
                    {
                        public void onAnimationStart(Animation animation) {}

                        public void onAnimationEnd(final Animation animation)
                        {
                            onShowValueChangeHandler.fireEvent(new ValueChangeEvent<HLSPlaybackbackState.CanShow.OnShow>(new HLSPlaybackbackState.CanShow.OnShow()));
                        }

                        public void onAnimationRepeat(Animation animation) {}
                    });

                    // Clearing any animation still running, such as an unfinished shrink, keeps
                    // two resize animations from acting on the view at once before the layout pass
                    // and the new animation.
                    videoPlayerContainer.clearAnimation();
                    videoPlayerContainer.requestLayout();
                    videoPlayerContainer.startAnimation(resizeAnimation);
                }

                videoPlayerContainer.invalidate();

                Debug.get().log("HLSVideoImplementation, setVisibility(View.VISIBLE)");
            }
        });
    }


    @Override
    public HasValueChangeHandlers<OnShow> getOnShowHandler() {
        return onShowValueChangeHandler;
    }

    @Override
    public void hide(boolean stopPlayback, boolean mute) {
        // Pausing happens immediately on the caller's thread, before the posted shrink runs.
        if (stopPlayback)
            pauseable.pause();

        boolean wasMuted = audioManager.getStreamVolume( AudioManager.STREAM_MUSIC) <= 0;
        // Mutes only when asked and only if the stream is not already at zero volume.
        if (mute && !wasMuted)
        {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        }

        player.post(new Runnable()
        {
            public void run()
            {
                // Records the size only on the first hide and before the shrink, so a second hide
                // while shrunk does not store 1x1.
                if (lastHeight == -1 && lastWidth == -1)
                {
                    lastHeight = videoPlayerContainer.getHeight();
                    lastWidth = videoPlayerContainer.getWidth();
                }

                // shrink to 1x1 rather than changing visibility
                Animation resizeAnimation = new ResizeAnimation(videoPlayerContainer, 1, 1);
                resizeAnimation.setAnimationListener(new Animation.AnimationListener()
                {
                    public void onAnimationStart(Animation animation) {}

                    public void onAnimationEnd(final Animation animation)
                    {
                        onHideValueChangeHandler.fireEvent(new ValueChangeEvent<HLSPlaybackbackState.CanHide.OnHide>(new HLSPlaybackbackState.CanHide.OnHide()));
                    }

                    public void onAnimationRepeat(Animation animation) {}
                });

                // Stops an unfinished restore animation from show() before the shrink starts.
                videoPlayerContainer.clearAnimation();

                videoPlayerContainer.startAnimation(resizeAnimation);

                Debug.get().log("HLSVideoImplementation, setVisibility(View.INVISIBLE)");
            }
        });

    }

    @Override
    public HasValueChangeHandlers<HLSPlaybackbackState.CanHide.OnHide> getOnHideHandler() {
        return onHideValueChangeHandler;
    }
}
