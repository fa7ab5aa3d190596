/*
 * Adapts a SynchronizedMediaPlayer to Android's MediaController.MediaPlayerControl interface.
 * Start and the position queries depend on flags the owner sets: preparing, idle, built and
 * paused. Start and pause report PLAYING or PAUSING through the status handler's info events.
 * seekTo records a target, and each later update call checks it: once the player's position passes
 * the target, update fires a seek-complete event, and if progress stalls it retries a little
 * further ahead. destroy sets a flag that stops start, seekTo and update from driving the player.
 */
package com.calbeto.adk.videokernel.impl.android.ntv;

import android.widget.MediaController;

import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.adk.videokernel.impl.android.hls.state.HLSPlaybackStateDispatcher;
import com.calbeto.adk.videokernel.impl.android.ntv.util.ModelManufacturerUtil;
import com.calbeto.adk.videokernel.impl.core.HasPlaybackStatusHandlerDefaultImpl;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.pdk.playback.api.data.PlaybackInfo;
import com.calbeto.pdk.playback.api.data.PlaybackSeekComplete;
import com.calbeto.util.log.debug.Debug;

public class MediaPlayerControlNativeImpl implements MediaController.MediaPlayerControl, Lifecycle {
    private final SynchronizedMediaPlayer mediaPlayer;
    private final HLSPlaybackStateDispatcher stateDispatcher;

    /**
     * Written by setBufferedPercentage and returned as is by getBufferPercentage. Because the
     * field is volatile, readers on other threads see the latest write.
     */
    private volatile int bufferedPercentage = 0;

    private volatile boolean seeking = false;
    /**
     * Target that update compares the player's position against. It starts equal to
     * requestedPosition and moves 300 ms further on each retry. requestedPosition keeps the
     * caller's value, which getCurrentPosition reports while a seek is pending.
     */
    private volatile int currentPosition = -1;
    private int requestedPosition = -1;
    private long seekStarted = 0L;
    private int retryCount = 0;
    /**
     * Base seek timeout in milliseconds. getWeightedTimeout scales it by the retry number, and
     * SEEK_RETRIES caps how many retries update issues.
     */
    private static final int SEEK_TIMEOUT = 5000;
    private static final int SEEK_RETRIES = 3;

    private boolean preparing;
    private boolean idle;
    private final HasPlaybackStatusHandlerDefaultImpl hasPlaybackStatusHandler;
    private boolean paused = false;
    /**
     * On Samsung devices, only the first accepted start is deferred. Any accepted start clears
     * this flag, even when the player start is still pending on the delay thread.
     */
    private boolean firstStart = true;
    private boolean built = false;

    private volatile boolean destroyed = false;

    public MediaPlayerControlNativeImpl(final SynchronizedMediaPlayer mediaPlayer,
                                        final HLSPlaybackStateDispatcher stateDispatcher,
                                        final HasPlaybackStatusHandlerDefaultImpl hasPlaybackStatusHandler) {
        this.mediaPlayer = mediaPlayer;
        this.stateDispatcher = stateDispatcher;
        this.hasPlaybackStatusHandler = hasPlaybackStatusHandler;
    }

    @Override
    public void start() {
        log("start() called");
        if (destroyed) {
            return;
        }

        paused = false;
        stateDispatcher.start();

        // paused is cleared and the dispatcher is started even when this guard rejects the call,
        // so a rejected start still changes that state.
        if (!preparing && !idle && built) {
            // The start is deferred 150 ms on a new thread, and firstStart is cleared at once, so
            // every later start goes straight to the player.
            if (ModelManufacturerUtil.isSamsung() && firstStart) {
                delayedStart(150L);
            } else {
                mediaPlayer.start();
                hasPlaybackStatusHandler.getOnInfoHandler().fireEvent(new ValueChangeEvent<PlaybackInfo>(
                                new PlaybackInfo(this.getDuration(), PlaybackInfo.PlaybackState.PLAYING)
                ));
            }
            firstStart = false;
        } else {
            Debug.get().info(String.format(
                    "MediaPlayerControlNativeImpl  start was ignored: preparing %s, idle %s, built %s",
                    preparing, idle, built));
        }
        Debug.get().info("MediaPlayerControlNativeImpl  start");
    }

    private void delayedStart(final long timeout) {
        log(String.format("delayedStart(%s) called", timeout));
        // After the sleep, the player start and the PLAYING event both happen on this background
        // thread rather than the caller's. If the sleep is interrupted, a RuntimeException ends
        // the thread before the player is started.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(timeout);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
                mediaPlayer.start();
                hasPlaybackStatusHandler.getOnInfoHandler().fireEvent(new ValueChangeEvent<PlaybackInfo>(
                        new PlaybackInfo(MediaPlayerControlNativeImpl.this.getDuration(), PlaybackInfo.PlaybackState.PLAYING)
                ));

            }
        });
        thread.start();
    }

    @Override
    public void pause() {
        log("pause() called");
        // Pause acts only when isPlaying is true, so a pause while not built, preparing, idle or
        // already paused fires no event.
        if (isPlaying()) {
            paused = true;
            mediaPlayer.pause();
            hasPlaybackStatusHandler.getOnInfoHandler().fireEvent(new ValueChangeEvent<PlaybackInfo>(
                    new PlaybackInfo(this.getDuration(), PlaybackInfo.PlaybackState.PAUSING)
            ));
        }
    }

    @Override
    public int getDuration() {
        log("getDuration() called");
        // Returns -1 until the player is built and neither preparing nor idle.
        if (preparing || idle || !built) {
            return -1;
        }
        return mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        log("getCurrentPosition() called");
        // While a seek is pending, this reports the caller's target, not the player's position,
        // until update sees the seek complete.
        if (seeking) {
            return requestedPosition;
        }
        if (preparing || idle || !built) {
            return -1;
        }
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(final int position) {
        log(String.format("seekTo(%s) called", position));
        // The seek state and timer are set even after destroy; only the call to the player is
        // skipped.
        seeking = true;
        currentPosition = position;
        requestedPosition = position;
        retryCount = 0;
        seekStarted = System.currentTimeMillis();
        if (!destroyed) {
            mediaPlayer.seekTo(position);
        }
    }

    @Override
    public boolean isPlaying() {
        log("isPlaying() called");
        // The local paused flag overrides whatever the player itself reports.
        if (paused || preparing || idle || !built) {
            return false;
        }
        return mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return bufferedPercentage;
    }

    public void setBufferedPercentage(final int bufferedPercentage) {
        this.bufferedPercentage = bufferedPercentage;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    public void update() {
        log("update() called");
        if (destroyed) {
            return;
        }
        // While not playing, the seek timer is restarted, so a pause or preparation period never
        // counts toward the timeout.
        if (!isPlaying()) {
            seekStarted = System.currentTimeMillis();
            return;
        }
        if (seeking) {
            // The seek counts as done only when the position strictly exceeds the current,
            // possibly advanced, target. Example: seekTo(10000) times out after 5000 ms and
            // retries to 10300, so the position must then exceed 10300 within 10000 ms.
            if (mediaPlayer.getCurrentPosition() > currentPosition) {
                hasPlaybackStatusHandler.getOnSeekCompleteHandler().fireEvent(new ValueChangeEvent<PlaybackSeekComplete>(
                        new PlaybackSeekComplete(false)
                ));
                seeking = false;
                retryCount = 0;
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }
            } else if ((System.currentTimeMillis() - seekStarted) > getWeightedTimeout() && retryCount < SEEK_RETRIES) {
                // seek appears stuck: retry slightly further ahead with a longer timeout
                Debug.get().info("MediaPlayerControlLollipopImpl: Seek timed out after " + getWeightedTimeout() + " ms , retrying to " + currentPosition + " + 300ms");
                // Incrementing before the next timeout check lengthens the wait for each retry.
                // After three retries no more are issued, and seeking stays true until the
                // position passes the target.
                retryCount++;
                seekStarted = System.currentTimeMillis();
                currentPosition += 300;
                mediaPlayer.seekTo(currentPosition);
            }
        }
    }

    public boolean isSeeking() {
        return this.seeking;
    }

    /**
     * Timeout grows linearly with the retry count: 5000 ms before the first retry, then 10000 and
     * 15000 ms.
     */
    private int getWeightedTimeout() {
        return SEEK_TIMEOUT * (retryCount + 1);
    }

    /**
     * These setters only store flags; start, getDuration, getCurrentPosition and isPlaying read
     * them on each call.
     */
    public void setPreparing(final boolean preparing) {
        this.preparing = preparing;
    }

    public void setIdle(final boolean idle) {
        this.idle = idle;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setBuilt(boolean built) {
        this.built = built;
    }

    @Override
    public void destroy() {
        // Only sets the flag. start, seekTo and update check it, but pause and a pending delayed
        // start do not.
        destroyed = true;
    }

    private void log(String message) {
        Debug.get().info(message, this.getClass().getSimpleName());
    }
}
