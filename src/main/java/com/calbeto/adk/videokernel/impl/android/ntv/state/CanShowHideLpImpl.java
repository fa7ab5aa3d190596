/*
 * Shows and hides the native video surface by resizing it rather than by changing its visibility.
 * Hide shrinks the surface holder and the container layout to 1x1 pixel and remembers the earlier
 * size; show restores that size and makes the container visible. Both first adjust the mute state
 * of the music stream, then fire OnShow or OnHide. They fire at once when there is no container,
 * and otherwise from a runnable posted to the container. Setters let the caller swap the player,
 * surface or container, preset the size to restore, or make the next hide skip resizing. After
 * destroy, runnables that are still queued do nothing.
 */
package com.calbeto.adk.videokernel.impl.android.ntv.state;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.adk.videokernel.impl.android.hls.state.HLSPlaybackbackState;
import com.calbeto.adk.videokernel.impl.android.ntv.SynchronizedMediaPlayer;
import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.event.HasValueChangeHandlersTrait;
import com.calbeto.event.ValueChangeEvent;

public class CanShowHideLpImpl implements HLSPlaybackbackState.CanShow, HLSPlaybackbackState.CanHide, Lifecycle {
    private final HasValueChangeHandlers<HLSPlaybackbackState.CanShow.OnShow> onShowValueChangeHandler = new HasValueChangeHandlersTrait<HLSPlaybackbackState.CanShow.OnShow>();
    private final HasValueChangeHandlers<HLSPlaybackbackState.CanHide.OnHide> onHideValueChangeHandler = new HasValueChangeHandlersTrait<HLSPlaybackbackState.CanHide.OnHide>();
    private SynchronizedMediaPlayer mediaPlayer;
    private SurfaceHolder playerSurfaceHolder;
    private View playerContainer;
    /**
     * A value of -1 means no size has been saved yet. Show restores a size only when both this and
     * lastWidth are set.
     */
    private int lastHeight = -1;
    private int lastWidth = -1;
    /**
     * This is a one-shot flag: the next hide uses it up and clears it.
     */
    private boolean skipMask = false;
    /**
     * This is volatile because it is read inside runnables posted to the view's thread, while
     * destroy may be called from another thread.
     */
    private volatile boolean destroyed = false;
    private final AudioManager audioManager;
    private final MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener;

    public CanShowHideLpImpl(ViewGroup player, SurfaceHolder playerSurfaceHolder, SynchronizedMediaPlayer mediaPlayer,
                             Context context, View playerContainer,
                             MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener) {
        this.playerContainer = playerContainer;
        this.playerSurfaceHolder = playerSurfaceHolder;
        this.mediaPlayer = mediaPlayer;
        this.videoSizeChangedListener = videoSizeChangedListener;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void show() {
        // A music-stream volume of zero counts as muted. Show unmutes in that case, whether or not
        // an earlier hide did the muting.
        boolean muted = !(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);

        if (muted) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }

        if (playerContainer == null) {
            onShowValueChangeHandler.fireEvent(new ValueChangeEvent<HLSPlaybackbackState.CanShow.OnShow>(new HLSPlaybackbackState.CanShow.OnShow()));
            return;
        }

        // The video size is read on the calling thread before posting. The size callback below
        // reports the size as it was when show was called.
        final int videoWidth = mediaPlayer.getVideoWidth();
        final int videoHeight = mediaPlayer.getVideoHeight();

        playerContainer.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }

                // For example, if a first hide saved 1280x720, both the surface buffer and the
                // container layout go back to 1280x720 here before the container becomes visible.
                if (lastWidth != -1 && lastHeight != -1) {
                    playerSurfaceHolder.setFixedSize(lastWidth, lastHeight);
                    ViewGroup.LayoutParams params = playerContainer.getLayoutParams();
                    params.height = lastHeight;
                    params.width = lastWidth;
                    playerContainer.setLayoutParams(params);
                }

                playerContainer.setVisibility(View.VISIBLE);
                playerContainer.invalidate();
                onShowValueChangeHandler.fireEvent(new ValueChangeEvent<HLSPlaybackbackState.CanShow.OnShow>(new HLSPlaybackbackState.CanShow.OnShow()));

                // This is checked again because the OnShow handlers run just before it. A destroy
                // during those handlers stops the size callback.
                if (!destroyed) {
                    videoSizeChangedListener.onVideoSizeChanged(mediaPlayer.getMediaPlayer(), videoWidth, videoHeight);
                }

            }
        });
    }

    @Override
    public HasValueChangeHandlers<HLSPlaybackbackState.CanShow.OnShow> getOnShowHandler() {
        return onShowValueChangeHandler;
    }

    @Override
    public void hide(final boolean stopPlayback, final boolean mute) {
        // Muting happens only when the caller asks for it and the volume is above zero, so an
        // already silent stream is left as it is.
        boolean muted = !(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);
        
        if (mute && !muted) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        }

        if (playerContainer == null) {
            onHideValueChangeHandler.fireEvent(new ValueChangeEvent<HLSPlaybackbackState.CanHide.OnHide>(new HLSPlaybackbackState.CanHide.OnHide()));
            return;
        }

        // When skipMask is set, OnHide fires without any resizing. Clearing the flag means later
        // hides shrink the surface again.
        if (skipMask) {
            skipMask = false;
            onHideValueChangeHandler.fireEvent(new ValueChangeEvent<HLSPlaybackbackState.CanHide.OnHide>(new HLSPlaybackbackState.CanHide.OnHide()));
            return;
        }

        playerContainer.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }

                playerContainer.clearFocus();
                // The size is saved only the first time, or when setNormalizedSize has not preset
                // it. For example, a container at 1280x720 saves 1280x720. A second hide, when the
                // container is already 1x1, keeps 1280x720 rather than overwriting it with 1x1.
                if (lastHeight == -1 && lastWidth == -1) {
                    lastHeight = playerContainer.getHeight();
                    lastWidth = playerContainer.getWidth();
                }
                // The surface and container are shrunk to 1 pixel; their visibility is not
                // changed.
                playerSurfaceHolder.setFixedSize(1,1);

                ViewGroup.LayoutParams params = playerContainer.getLayoutParams();
                params.height = 1;
                params.width = 1;
                playerContainer.setLayoutParams(params);
                playerContainer.invalidate();
                onHideValueChangeHandler.fireEvent(new ValueChangeEvent<HLSPlaybackbackState.CanHide.OnHide>(new HLSPlaybackbackState.CanHide.OnHide()));

            }
        });
    }

    @Override
    public HasValueChangeHandlers<HLSPlaybackbackState.CanHide.OnHide> getOnHideHandler() {
        return onHideValueChangeHandler;
    }

    public void setMediaPlayer(SynchronizedMediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public void setPlayerSurfaceHolder(SurfaceHolder playerSurfaceHolder) {
        this.playerSurfaceHolder = playerSurfaceHolder;
    }

    public void setPlayerContainer(View playerContainer) {
        this.playerContainer = playerContainer;
    }

    /**
     * The arguments are width then height, and they replace any saved size. Passing -1 for both
     * stops show from restoring any size until the next hide saves one.
     */
    public void setNormalizedSize(int lastWidth, int lastHeight) {
        this.lastWidth = lastWidth;
        this.lastHeight = lastHeight;
    }

    public void setSkipMask(boolean skipMask) {
        this.skipMask = skipMask;
    }

    @Override
    public void destroy() {
        // Only the flag is set here. Runnables already posted see it and return without touching
        // views or firing events.
        destroyed = true;
    }
}
