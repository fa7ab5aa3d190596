/*
 * Simulates a media player for debugging: no media is decoded, and the playback position moves
 * forward by the wall-clock time that passes between calls to update(). Callers load an offset,
 * supply a duration through setDuration, then start, pause and seek as with a real player. Each
 * state change is mirrored into the view and reported through the status handler as an info,
 * seek-complete or completion event. Fields are read and written only under the instance lock.
 * After destroy(), the MediaPlayerControl methods, load, unload and update neither change state
 * nor fire events.
 */
package com.calbeto.adk.videokernel.impl.debug.perfect;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.MediaController;

import com.calbeto.event.ValueChangeEvent;
import com.calbeto.pdk.playback.api.data.PlaybackCompletion;
import com.calbeto.pdk.playback.api.data.PlaybackInfo;
import com.calbeto.pdk.playback.api.data.PlaybackSeekComplete;
import com.calbeto.util.log.debug.Debug;

public class MediaPlayerControlPerfectImpl implements MediaController.MediaPlayerControl {
    private final PerfectVideoImplementationView view;
    private final HasPlaybackStatusHandlerPerfectImpl playbackStatusHandler;
    /**
     * Milliseconds that a seek requested while playing takes before update() reports it complete.
     */
    private final long seekTime;
    private final long loadTime;
    /**
     * Position and duration are in milliseconds; -1 means not known, as after load or unload.
     */
    private int position = -1;
    private int duration = -1;
    /**
     * Time of the previous update() call, or -1 before the first call since load.
     */
    private long lastUpdateTime = -1;
    private State state = State.PAUSING;
    /**
     * Time a seek was requested while playing, or -1 when no seek is pending. While it is set, the
     * position does not advance.
     */
    private long seekRequestTime = -1;
    /**
     * Time of the last start(). It is used once, by the next update() that finds no elapsed time
     * since the previous update.
     */
    private long startTime = -1;
    private boolean destroyed = false;

    public synchronized void destroy() {
        destroyed = true;
    }

    private enum State {
        PLAYING, PAUSING
    }

    public MediaPlayerControlPerfectImpl(
            PerfectVideoImplementationView view,
            HasPlaybackStatusHandlerPerfectImpl playbackStatusHandler,
            long seekTime,
            long loadTime) {
        this.view = view;
        this.playbackStatusHandler = playbackStatusHandler;
        this.seekTime = seekTime;
        this.loadTime = loadTime;
    }

    // MediaPlayerControl

    @Override
    public synchronized void start() {
        Debug.get().log("MediaPlayerControlPerfectImpl, start");
        if (destroyed) return;
        startTime = System.currentTimeMillis();
        // TODO do any state checks here?
        setState(State.PLAYING);
        // Reports PLAYING with the current duration, which is -1 if setDuration has not been
        // called since load.
        playbackStatusHandler.getOnInfoHandler().fireEvent(
                new ValueChangeEvent<PlaybackInfo>(new PlaybackInfo(
                        getDuration(),
                        PlaybackInfo.PlaybackState.PLAYING)));
    }

    @Override
    public synchronized void pause() {
        if (destroyed) return;
        Debug.get().log("MediaPlayerControlPerfectImpl, pause");
        // TODO do any state checks here?
        setState(State.PAUSING);
        playbackStatusHandler.getOnInfoHandler().fireEvent(
                new ValueChangeEvent<PlaybackInfo>(new PlaybackInfo(
                        getDuration(),
                        PlaybackInfo.PlaybackState.PAUSING)));
    }

    @Override
    public synchronized int getDuration() {
        if (destroyed) return -1;
        return duration;
    }

    @Override
    public synchronized int getCurrentPosition() {
        if (destroyed) return -1;
        // Caps the position at the duration. Before a duration is known this returns -1 even after
        // load(5000), since the smaller of 5000 and -1 is -1.
        return position < duration ? position : duration;
    }

    @Override
    public synchronized void seekTo(int pos) {
        if (destroyed) return;
        Debug.get().log("MediaPlayerControlPerfectImpl, seekTo: " + pos);
        position = pos;
        // While paused, the seek is reported complete at once and the view is reset to the paused
        // state. While playing, the view shows SEEKING until update() sees seekTime pass.
        if (state == State.PAUSING) {
            playbackStatusHandler.getOnSeekCompleteHandler().fireEvent(
                    new ValueChangeEvent<PlaybackSeekComplete>(new PlaybackSeekComplete(true)));
            setState(state);
        } else {
            seekRequestTime = System.currentTimeMillis();
            view.setState(PerfectVideoImplementationView.State.SEEKING);
        }
    }

    @Override
    public synchronized boolean isPlaying() {
        if (destroyed) return false;
        return state == State.PLAYING;
    }

    @Override
    public synchronized int getBufferPercentage() {
        if (destroyed) return 0;
        return 100;
    }

    @Override
    public synchronized boolean canPause() {
        if (destroyed) return false;
        return true;
    }

    @Override
    public synchronized boolean canSeekBackward() {
        if (destroyed) return false;
        return true;
    }

    @Override
    public synchronized boolean canSeekForward() {
        if (destroyed) return false;
        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public int getAudioSessionId() {
        return 0;
    }

    // Virtual control methods

    public synchronized void load(int offset) {
        Debug.get().log("MediaPlayerControlPerfectImpl, load, offset: " + offset);
        if (destroyed) return;
        // Clearing lastUpdateTime makes the next update() measure from zero, and the PAUSING state
        // keeps the new offset from moving.
        duration = -1;
        position = offset;
        lastUpdateTime = -1;
        setState(State.PAUSING);
    }

    public synchronized void unload() {
        if (destroyed) return;
        position = -1;
        duration = -1;
        setState(State.PAUSING);
    }

    public synchronized void setDuration(long expectedMediaDuration) {
        // Narrows to int by keeping the low 32 bits, so durations beyond Integer.MAX_VALUE
        // milliseconds wrap. Unlike the other setters, this still runs after destroy().
        duration = Long.valueOf(expectedMediaDuration).intValue();
    }

    // Internal methods

    public synchronized void update() {
        if (destroyed) return;
        long now = System.currentTimeMillis();
        // Elapsed milliseconds since the previous call; the first call after load sees 0.
        long delta = lastUpdateTime < 0 ? 0 : now - lastUpdateTime;
        // If no time elapsed since the last update, measure from the start time instead
        if (delta < 1) {
            delta = startTime < 0 ? 0 : now - startTime;
            // The start time is cleared after one use, so later ticks measure from the previous
            // update.
            startTime = -1;
        }
        lastUpdateTime = now;
        // The position advances only while playing, with no seek pending and a positive duration,
        // so nothing moves until setDuration supplies a length.
        if (state == State.PLAYING && seekRequestTime == -1 && duration > 0) {
            // Example: position 9990, duration 10000 and a 42 ms tick give 10032, which is past
            // the end. The position is clamped to 10000, completion is fired and playback pauses.
            if (position + delta > duration) {
                // TODO check for loop
                Debug.get().log("MediaPlayerControlPerfectImpl, update, position " + position +
                        " reached end of media at: " + duration);
                position = duration;
                playbackStatusHandler.getOnCompletionHandler().fireEvent(
                        new ValueChangeEvent<PlaybackCompletion>(new PlaybackCompletion()));
                setState(State.PAUSING);
            } else {
                position += delta;
            }
        }

        // A pending seek finishes once seekTime milliseconds have passed since it was requested.
        // The view is then switched from SEEKING back to the current state.
        if (seekRequestTime > -1 && now - seekRequestTime >= seekTime) {
            playbackStatusHandler.getOnSeekCompleteHandler().fireEvent(
                    new ValueChangeEvent<PlaybackSeekComplete>(new PlaybackSeekComplete(false)));
            seekRequestTime = -1;
            setState(state);
        }
        Debug.get().log("MediaPlayerControlPerfectImpl, update, currentPosition: " +
                position + ", duration: " + duration);
        // The view gets the capped position on every tick, even while paused.
        view.update(getCurrentPosition(),duration);
    }

    /**
     * Keeps the view's state in step with the control's own. Every caller already holds the
     * instance lock.
     */
    private void setState(State state) {
        this.state = state;
        switch (state) {
            case PLAYING:
                view.setState(PerfectVideoImplementationView.State.PLAYING);
                break;
            case PAUSING:
                view.setState(PerfectVideoImplementationView.State.PAUSING);
                break;
            default:
                break;
        }
    }
}
