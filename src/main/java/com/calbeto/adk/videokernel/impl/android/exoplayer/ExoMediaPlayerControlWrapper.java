/*
 * Wraps a player control that can be swapped or absent, so callers get one stable
 * MediaPlayerControl across media loads. Each query checks the current control; when none is set
 * it logs a warning and returns -1 or false, and commands become no-ops. Seeks go through a
 * SeekProxyMonitor, and positions are read from an ExoPauseNormalizer whose position source is
 * that same monitor. start and pause also fire PlaybackInfo events on the shared status handler.
 * The owner calls load before each new media, setMediaPlayerControl whenever the player changes,
 * and destroy to tear down the seek monitor.
 */
package com.calbeto.adk.videokernel.impl.android.exoplayer;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.MediaController;

import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.ExoPauseNormalizer;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.SeekProxyMonitor;
import com.calbeto.adk.videokernel.impl.core.HasPlaybackStatusHandlerDefaultImpl;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.pdk.playback.api.data.PlaybackInfo;
import com.calbeto.util.log.debug.Debug;

/**
 * When the {@link com.calbeto.adk.videokernel.api.VideoImplementation} is created a new MediaPlayerControlWrapper
 * is created, then the {@link MediaController.MediaPlayerControl}'s pass through by setting the control
 * via the {@link ExoMediaPlayerControlWrapper#setMediaPlayerControl(MediaController.MediaPlayerControl)}
 * for pause/start/seek <br/>
 * controls.
 * <p>
 */
public class ExoMediaPlayerControlWrapper implements MediaController.MediaPlayerControl, Lifecycle {
    /**
     * Null until setMediaPlayerControl is called, and set back to null when the owner unloads;
     * while null, every call below is logged and ignored.
     */
    private MediaController.MediaPlayerControl control;
    private SeekProxyMonitor seek;
    /**
     * When true, isPlaying reports false without asking the control, even if the control still
     * says it is playing.
     */
    private boolean ended = false;
    private HasPlaybackStatusHandlerDefaultImpl hasPlaybackStatusHandler;
    /**
     * Receives every start, pause, seek and load call before the null check, so its state follows
     * what was requested even while no control is set.
     */
    private final ExoPauseNormalizer exoPauseNormalizer =  new ExoPauseNormalizer();

    /**
     * Constructor that sets up the seek proxy monitor.
     *
     * @param hasPlaybackStatusHandler the playback status handler.
     */
    public ExoMediaPlayerControlWrapper(HasPlaybackStatusHandlerDefaultImpl hasPlaybackStatusHandler) {
        this.hasPlaybackStatusHandler = hasPlaybackStatusHandler;
        seek = new SeekProxyMonitor(hasPlaybackStatusHandler);
    }

    /**
     * @param control the media player control used by this class.
     */
    public void setMediaPlayerControl(MediaController.MediaPlayerControl control) {
        this.control = control;
        // The seek monitor gets the same control and is reset on every swap, including a swap to
        // null, so seek state never carries over to the next player.
        seek.setControl(control);
        seek.reset();
        // Positions are read through the seek monitor, giving the chain getCurrentPosition, then
        // normalizer, then seek monitor, then control.
        exoPauseNormalizer.setHasCurrentPosition(new ExoPauseNormalizer.HasCurrentPosition() {
            @Override
            public int getCurrentPosition() {
                return seek.getCurrentPosition();
            }
        });
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    @Override
    public void start() {
        logCalled("start");
        exoPauseNormalizer.start();
        if (control != null) {
            control.start();
            // The duration here comes from this class's getDuration, so it is also logged; the
            // event is fired only after the real control has started.
            hasPlaybackStatusHandler.getOnInfoHandler().fireEvent(new ValueChangeEvent<PlaybackInfo>(new PlaybackInfo(getDuration(), PlaybackInfo.PlaybackState.PLAYING)));
        } else {
            logIgnoring("start");
        }
    }

    @Override
    public void pause() {
        logCalled("pause");
        exoPauseNormalizer.pause();
        if (control != null) {
            control.pause();
            hasPlaybackStatusHandler.getOnInfoHandler().fireEvent(new ValueChangeEvent<PlaybackInfo>(new PlaybackInfo(getDuration(), PlaybackInfo.PlaybackState.PAUSING)));
        } else {
            logIgnoring("pause");
        }
    }

    @Override
    public int getDuration() {
        // -1 is the sentinel for no control, so callers must not treat it as a real duration.
        int retVal = -1;
        if (control != null) {
            retVal =  control.getDuration();
        } else {
            logIgnoring("getDuration");
        }
        logCalled("getDuration", retVal);
        return retVal;
    }

    @Override
    public int getCurrentPosition() {
        int retVal = -1;
        if (control != null) {
            // Returns the normalizer's value rather than the control's raw position, so what
            // callers see reflects start, pause and seek calls.
            retVal =   exoPauseNormalizer.getCurrentPosition() ;
        } else {
            logIgnoring("getCurrentPosition");
        }
        logCalled("getCurrentPosition", retVal);
        return retVal;
    }

    @Override
    public void seekTo(int position) {
        logCalled("seekTo " + position);
        exoPauseNormalizer.seek();
        if (control != null) {
            // The seek is handed to the seek monitor instead of calling control.seekTo directly.
            seek.seekTo(position);
        } else {
            logIgnoring("seekTo");
        }
    }

    @Override
    public boolean isPlaying() {
        boolean retval = false;
        if (control != null) {
            // Even with a control set, a finished stream reports not playing.
            if (!ended) {
                retval = control.isPlaying();
            }
        } else {
            logIgnoring("isPlaying");
        }
        logCalled("isPlaying", retval);
        return retval;
    }

    @Override
    public int getBufferPercentage() {
        int retVal = -1;
        if (control != null) {
            retVal = control.getBufferPercentage();
        } else {
            logIgnoring("getBufferPercentage");
        }
        logCalled("getBufferPercentage", retVal);
        return retVal;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public boolean canPause() {
        boolean retval = false;
        if (control != null) {
            retval =  control.canPause();
        } else {
            logIgnoring("canPause");
        }
        logCalled("canPause", retval);
        return retval;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public boolean canSeekBackward() {
        boolean retval = false;
        if (control != null) {
            retval =  control.canSeekBackward();
        } else {
            logIgnoring("canSeekBackward");
        }
        logCalled("canSeekBackward", retval);
        return retval;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public boolean canSeekForward() {
        boolean retval = false;
        if (control != null) {
            retval =  control.canSeekForward();
        } else {
            logIgnoring("canSeekForward");
        }
        logCalled("canSeekForward", retval);
        return retval;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public int getAudioSessionId() {
        int retVal = -1;
        if (control != null) {
            retVal =  control.getAudioSessionId();
        } else {
            logIgnoring("getAudioSessionId");
        }
        logCalled("getAudioSessionId", retVal);
        return retVal;
    }

    private void logCalled(String method) {
        logCalled(method, null);
    }

    /**
     * A null retVal prints only "called"; ints and booleans are boxed to non-null objects, so
     * every method that returns a value logs that value.
     */
    private void logCalled(String method, Object retVal) {
        if (retVal != null) {
            Debug.get().info(method + " called and returning " + retVal.toString(), this.getClass().getSimpleName());
        } else {
            Debug.get().info(method + " called", this.getClass().getSimpleName());
        }
    }

    private void logIgnoring(String method) {
        Debug.get().warn(method + " called but ignoring", this.getClass().getSimpleName());
    }

    /**
     * Passes the offset straight to the seek monitor; no null check on control is made here.
     */
    public void initSeek(int offset) {
        seek.initSeek(offset);
    }

    /**
     * Pause and resume need no work here because the owning implementation releases and rebuilds
     * the player itself.
     */
    @Override
    public void onPause() {
        //nothing
    }

    @Override
    public void onResume() {
        //nothing
    }

    public void load() {
        // Only the normalizer is told about a new load; the control is swapped separately through
        // setMediaPlayerControl.
        exoPauseNormalizer.load();
    }

    @Override
    public void destroy() {
        // Only the seek monitor is torn down; the control reference and the normalizer are left as
        // they are.
        seek.destroy();
    }
}
