/*
 * Adapts the shared timer for Android by forwarding play, pause, status handlers and lifecycle to
 * one MediaPlayingTimerDefaultImpl created in the constructor. Every call therefore reaches the
 * same single-threaded timer and its tick schedule.
 */
package com.calbeto.pdk.player.impl.android;

import android.view.ViewGroup;

import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.pdk.error.api.HasPlayerExceptionListener;
import com.calbeto.pdk.player.api.MediaPlayingTimer;
import com.calbeto.pdk.player.api.MediaPlayingTimerStatus;
import com.calbeto.pdk.player.impl.core.MediaPlayingTimerDefaultImpl;

import javax.inject.Inject;
import javax.inject.Named;

public class MediaPlayingTimerAndroidImpl implements MediaPlayingTimer {

    private final MediaPlayingTimer mediaPlayingTimer;
    private final HasPlayerExceptionListener hasPlayerExceptionListener;

    @Inject
    public MediaPlayingTimerAndroidImpl(@Named("playerView") final ViewGroup playerView,
                                        HasPlayerExceptionListener hasPlayerExceptionListener) {
        this.hasPlayerExceptionListener = hasPlayerExceptionListener;
        // 250 is the update period in milliseconds, so the inner timer ticks four times a second.
        this.mediaPlayingTimer = new MediaPlayingTimerDefaultImpl(hasPlayerExceptionListener, 250);
        // Starts the timer as soon as it is built, so callers need no separate play call; the
        // request is only queued on the inner executor.
        this.mediaPlayingTimer.play();
    }

    @Override
    public void play() {
        mediaPlayingTimer.play();
    }

    @Override
    public void pause() {
        mediaPlayingTimer.pause();
    }

    @Override
    public HasValueChangeHandlers<MediaPlayingTimerStatus> getStatusChangeHandler() {
        return mediaPlayingTimer.getStatusChangeHandler();
    }

    @Override
    public Lifecycle getLifecycle() {
        return mediaPlayingTimer.getLifecycle();
    }

}
