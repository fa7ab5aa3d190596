/*
 * Polls a PlaybackFailureDetector on a worker thread: the constructor records the start time, and
 * call() sleeps interval milliseconds, passes the current time to updateCurrentTime, and repeats
 * while that returns true. Once polling stops, because the detector returned false or the thread
 * was interrupted, the detector's finish() is handed to the OnFinishExecuter to run wherever it
 * chooses, and an empty payload is returned.
 */
package com.calbeto.adk.videokernel.impl.android;

import com.calbeto.adk.videokernel.impl.core.PlaybackFailureDetector;
import com.calbeto.pdk.playback.api.HasPlaybackStatusHandler;

import java.util.Date;
import java.util.concurrent.Callable;

class PlaybackFailureDetectorCallable implements Callable<PlaybackFailureDetectorCallablePayload> {
    private final PlaybackFailureDetector playbackFailureDetector;
    private final int interval;
    private final OnFinishExecuter onFinishExecuter;

    public interface OnFinishExecuter {
        public void onFinish(Runnable r);
    }

    public PlaybackFailureDetectorCallable(long timeout, int interval, HasPlaybackStatusHandler hasPlaybackStatusHandler, OnFinishExecuter onFinishExecuter) {
        this.interval = interval;
        this.onFinishExecuter = onFinishExecuter;
        // The start time is taken at construction, not in call(), so any wait before an executor
        // runs this task counts toward the timeout.
        this.playbackFailureDetector = new PlaybackFailureDetector(timeout, new Date().getTime(), hasPlaybackStatusHandler);
    }

    @Override
    public PlaybackFailureDetectorCallablePayload call() throws Exception {
        timer();

        onFinishExecuter.onFinish(new Runnable() {
            @Override
            public void run() {
                playbackFailureDetector.finish();
            }
        });

        return new PlaybackFailureDetectorCallablePayload();
    }

    private void timer() {
        try {
            Thread.sleep(interval);
            if (playbackFailureDetector.updateCurrentTime(new Date().getTime())) {
                timer();
            }
        } catch (InterruptedException ignore) {}
    }
}
