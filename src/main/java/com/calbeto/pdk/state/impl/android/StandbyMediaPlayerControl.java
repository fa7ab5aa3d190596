/*
 * Media player control for standby, when no content is loaded: it reports nothing playing, -1 for
 * duration, position and buffer, and no pause or seek ability. start() is turned into an overlay
 * button event, while pause and seek are reported as PlayerException events rather than acted on.
 * asMediaPlayerControl returns the object itself, so callers holding either interface reach the
 * same behavior.
 */
package com.calbeto.pdk.state.impl.android;

import android.widget.MediaController;

import com.calbeto.event.ValueChangeEvent;
import com.calbeto.pdk.error.api.HasPlayerExceptionListener;
import com.calbeto.pdk.error.api.PlayerException;
import com.calbeto.pdk.player.control.api.HasMediaPlayerControl;
import com.calbeto.pdk.warming.view.api.shared.HasOverlayButtonValueChangeHandler;
import com.calbeto.pdk.warming.view.api.shared.OverlayButtonValue;
import com.calbeto.util.log.debug.Debug;

import javax.inject.Inject;

public class StandbyMediaPlayerControl
        implements MediaController.MediaPlayerControl, HasMediaPlayerControl {
    private final HasPlayerExceptionListener hasPlayerExceptionListener;
    private final HasOverlayButtonValueChangeHandler hasOverlayButtonValueChangeHandler;

    @Inject
    public StandbyMediaPlayerControl(HasPlayerExceptionListener hasPlayerExceptionListener,
                                     HasOverlayButtonValueChangeHandler hasOverlayButtonValueChangeHandler) {
        this.hasPlayerExceptionListener = hasPlayerExceptionListener;
        this.hasOverlayButtonValueChangeHandler = hasOverlayButtonValueChangeHandler;
    }

    @Override
    public MediaController.MediaPlayerControl asMediaPlayerControl() {
        return this;
    }

    @Override
    public void start() {
        // Starting in standby plays nothing. It fires a new, empty OverlayButtonValue, and whoever
        // listens on the overlay handler decides what follows.
        hasOverlayButtonValueChangeHandler.getOverlayButtonValueChangeHandler().
                fireEvent(new ValueChangeEvent<OverlayButtonValue>(new OverlayButtonValue()));
    }

    @Override
    public void pause() {
        // Nothing is thrown. The misuse goes to the exception listener with both codes 0, and the
        // call returns normally.
        hasPlayerExceptionListener.fireEvent(new ValueChangeEvent<PlayerException>(
                new PlayerException("pause() called in Standby Mode", 0, 0)));
    }

    @Override
    public int getDuration() {
        // -1 means no duration is known, so callers must treat negative values as unknown rather
        // than as a length.
        return -1;
    }

    @Override
    public int getCurrentPosition() {
        Debug.get().log("StandbyMediaPlayerControl, getCurrentPosition: -1");
        return -1;
    }

    @Override
    public void seekTo(int position) {
        // Seeking is handled like pause: it is reported to the exception listener and has no other
        // effect.
        hasPlayerExceptionListener.fireEvent(new ValueChangeEvent<PlayerException>(
                new PlayerException("seekTo() called in Standby Mode", 0, 0)));
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public int getBufferPercentage() {
        return -1;
    }

    @Override
    public boolean canPause() {
        // Returning false here and from both seek checks tells a controller not to offer pause or
        // seeking in standby.
        return false;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
