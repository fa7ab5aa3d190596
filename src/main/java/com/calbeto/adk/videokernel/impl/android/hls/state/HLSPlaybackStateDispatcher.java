/*
 * Funnels every call on an HLSPlaybackbackState through one single-thread executor, so state
 * methods run one at a time, in submission order, off the caller's thread. Most methods queue a
 * Callable and return at once; isPlaying() and destroy() block on the Future. Each public method
 * checks canSubmit() first, which turns calls made after shutdown into an error event instead of a
 * rejected submission. Failures inside the blocking calls are reported the same way, through the
 * error handler of the HasPlaybackStatusHandler.
 */
package com.calbeto.adk.videokernel.impl.android.hls.state;

import com.calbeto.adk.lifecycle.HasLifecycle;
import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.pdk.playback.api.HasPlaybackStatusHandler;
import com.calbeto.pdk.playback.api.data.PlaybackError;

import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class HLSPlaybackStateDispatcher implements HasLifecycle, Lifecycle {
    /**
     * One worker thread whose queue sets the order between calls, e.g. load() followed by start()
     * reaches the state in that order.
     */
    private final ExecutorService executor;
    private final HLSPlaybackbackState playbackbackState;
    private final HasPlaybackStatusHandler hasPlaybackStatusHandler;

    public HLSPlaybackStateDispatcher(final HLSPlaybackbackState playbackbackState,
                                      final HasPlaybackStatusHandler hasPlaybackStatusHandler) {
        this.playbackbackState = playbackbackState;
        this.hasPlaybackStatusHandler = hasPlaybackStatusHandler;
        executor = Executors.newFixedThreadPool(1);
    }

    @Override
    public Lifecycle getLifecycle() {
        return this;
    }

    @Override
    public void destroy() {
        // The destroy task is queued behind any pending tasks, so they run against the state
        // before its lifecycle is destroyed; get() blocks until it finishes.
        if (canSubmit()) {
            try {
                executor.submit(new DestroyCallable(playbackbackState)).get();
            } catch (InterruptedException e) {
                // An interrupt while waiting, or an exception thrown by the state's destroy(), is
                // reported as a PlaybackError(0, 0) event, and shutdown still follows.
                hasPlaybackStatusHandler.getOnErrorHandler().fireEvent(new ValueChangeEvent<PlaybackError>(new PlaybackError(0, 0)));
            } catch (ExecutionException e) {
                hasPlaybackStatusHandler.getOnErrorHandler().fireEvent(new ValueChangeEvent<PlaybackError>(new PlaybackError(0, 0)));
            }
        }
        // After shutdown, canSubmit() is false, so every later call fires an error event and does
        // nothing. It waits up to 60 seconds for queued work, then interrupts the worker with
        // shutdownNow(), which also drops tasks not yet started.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
        }
    }

    /**
     * The returned Future is dropped, so the caller is not told when the load runs, and an
     * exception thrown by the state's load() stays in that Future and reaches no handler.
     */
    public void load(URL mediaURI, int loadMediaOffset) {
        if (canSubmit()) {
            executor.submit(new LoadCallable(playbackbackState, mediaURI, loadMediaOffset));
        }
    }

    /**
     * Queued like every other call, so a position reaches the state only after all earlier calls
     * have been processed.
     */
    public void updateCurrentPosition(int currentPosition) {
        if (canSubmit()) {
            executor.submit(new UpdateCallable(playbackbackState, currentPosition));
        }
    }

    public void start() {
        if (canSubmit()) {
            executor.submit(new StartCallable(playbackbackState));
        }
    }

    /**
     * Playback notifications go into the same queue, so they are ordered against load(), start(),
     * show() and hide().
     */
    public void updateMediaLoaded() {
        if (canSubmit()) {
            executor.submit(new UpdateMediaLoadedCallable(playbackbackState));
        }
    }

    public void updatePlaybackStarted() {
        if (canSubmit()) {
            executor.submit(new UpdatePlaybackStartedCallable(playbackbackState));
        }
    }

    public void show() {
        if (canSubmit()) {
            executor.submit(new ShowCallable(playbackbackState));
        }
    }

    public void hide() {
        if (canSubmit()) {
            executor.submit(new HideCallable(playbackbackState));
        }
    }

    /**
     * Blocks the caller until every task queued before it and this query have run, then returns
     * the state's answer. It returns false after shutdown, on interrupt, or when the state throws,
     * and each of these also fires an error event.
     */
    public boolean isPlaying() {
        if (canSubmit()) {
            try {
                return executor.submit(new IsPlayingCallable(playbackbackState)).get().isPlaying();
            } catch (InterruptedException e) {
                hasPlaybackStatusHandler.getOnErrorHandler().fireEvent(new ValueChangeEvent<PlaybackError>(new PlaybackError(0, 0)));
            } catch (ExecutionException e) {
                hasPlaybackStatusHandler.getOnErrorHandler().fireEvent(new ValueChangeEvent<PlaybackError>(new PlaybackError(0, 0)));
            }
        }
        return false;
    }

    /**
     * Each Callable captures its arguments at submission time, so later calls cannot change what
     * an earlier queued task passes to the state.
     */
    private static class LoadCallable implements Callable<LoadCallablePayload>
    {
        private final URL mediaURI;
        private final int loadMediaOffset;
        private final HLSPlaybackbackState playbackbackState;
        public LoadCallable(HLSPlaybackbackState playbackbackState, URL mediaURI, int loadMediaOffset)
        {
            this.mediaURI = mediaURI;
            this.loadMediaOffset = loadMediaOffset;
            this.playbackbackState = playbackbackState;
        }

        @Override
        public LoadCallablePayload call() throws Exception
        {
            playbackbackState.load(mediaURI, loadMediaOffset);
            return new LoadCallablePayload();
        }
    }

    /**
     * Empty result types give each Callable its own Future type; only IsPlayingCallablePayload
     * carries data.
     */
    private static class LoadCallablePayload {
    }


    private static class UpdateCallable implements Callable<UpdateCallablePayload>
    {
        private final int currentPosition;
        private final HLSPlaybackbackState playbackbackState;
        public UpdateCallable(HLSPlaybackbackState playbackbackState, int currentPosition)
        {
            this.currentPosition = currentPosition;
            this.playbackbackState = playbackbackState;
        }

        @Override
        public UpdateCallablePayload call() throws Exception
        {
            playbackbackState.updateCurrentPosition(currentPosition);
            return new UpdateCallablePayload();
        }

    }

    private static class UpdateCallablePayload {
    }


    private static class StartCallable implements Callable<StartCallablePayload>
    {
        private final HLSPlaybackbackState playbackbackState;
        private StartCallable(HLSPlaybackbackState playbackbackState)
        {
            this.playbackbackState = playbackbackState;
        }

        @Override
        public StartCallablePayload call() throws Exception
        {
            playbackbackState.start();
            return new StartCallablePayload();
        }

    }

    private static class StartCallablePayload
    {
    }

    private static class UpdateMediaLoadedCallable implements Callable<UpdateMediaLoadedCallablePayload>
    {
        private final HLSPlaybackbackState playbackbackState;
        private UpdateMediaLoadedCallable(HLSPlaybackbackState playbackbackState)
        {
            this.playbackbackState = playbackbackState;
        }

        @Override
        public UpdateMediaLoadedCallablePayload call() throws Exception
        {
            playbackbackState.updateMediaLoaded();
            return new UpdateMediaLoadedCallablePayload();
        }

    }

    private static class UpdateMediaLoadedCallablePayload
    {
    }

    private static class UpdatePlaybackStartedCallable implements Callable<UpdatePlaybackStartedCallablePayload>
    {
        private final HLSPlaybackbackState playbackbackState;
        private UpdatePlaybackStartedCallable(HLSPlaybackbackState playbackbackState)
        {
            this.playbackbackState = playbackbackState;
        }

        @Override
        public UpdatePlaybackStartedCallablePayload call() throws Exception
        {
            playbackbackState.updatePlaybackStarted();
            return new UpdatePlaybackStartedCallablePayload();
        }

    }

    private static class UpdatePlaybackStartedCallablePayload{
    }

    private static class ShowCallable implements Callable<ShowCallablePayload>
    {
        private final HLSPlaybackbackState playbackbackState;
        public ShowCallable(HLSPlaybackbackState playbackbackState)
        {
            this.playbackbackState = playbackbackState;
        }

        @Override
        public ShowCallablePayload call() throws Exception
        {
            playbackbackState.show();
            return new ShowCallablePayload();
        }

    }

    private static class ShowCallablePayload
    {
    }

    private static class HideCallable implements Callable<HideCallablePayload>
    {
        private final HLSPlaybackbackState playbackbackState;
        public HideCallable(HLSPlaybackbackState playbackbackState)
        {
            this.playbackbackState = playbackbackState;
        }

        @Override
        public HideCallablePayload call() throws Exception
        {
            playbackbackState.hide();
            return new HideCallablePayload();
        }
    }

    private static class HideCallablePayload
    {
    }

    private static class IsPlayingCallable implements Callable<IsPlayingCallablePayload>
    {
        private final HLSPlaybackbackState playbackbackState;
        public IsPlayingCallable(HLSPlaybackbackState playbackbackState)
        {
            this.playbackbackState = playbackbackState;
        }

        @Override
        public IsPlayingCallablePayload call() throws Exception
        {
            // Runs on the worker thread, so the state is read only after the calls queued before
            // it.
            return new IsPlayingCallablePayload(playbackbackState.isPlaying());
        }

    }


    private static class IsPlayingCallablePayload
    {
        private final boolean playing;

        public IsPlayingCallablePayload(
                boolean playing)
        {
            this.playing = playing;
        }

        public boolean isPlaying()
        {
            return playing;
        }
    }

    private static class DestroyCallable implements Callable<DestroyCallablePayload>
    {
        private final HLSPlaybackbackState playbackbackState;
        private DestroyCallable(HLSPlaybackbackState playbackbackState)
        {
            this.playbackbackState = playbackbackState;
        }

        @Override
        public DestroyCallablePayload call() throws Exception
        {
            // Destroys the state's own Lifecycle, on the worker thread like every other state
            // call.
            playbackbackState.getLifecycle().destroy();
            return new DestroyCallablePayload();
        }

    }

    private static class DestroyCallablePayload
    {
    }


    /**
     * Checks both shutdown and terminated, since either means a submit would be rejected. The
     * error event is fired here and the caller skips submission. Example: after destroy(), start()
     * fires PlaybackError(0, 0) and returns without touching the state.
     */
    private boolean canSubmit() {
        boolean canSubmit = !executor.isShutdown() && !executor.isTerminated();
        if (!canSubmit) {
            hasPlaybackStatusHandler.getOnErrorHandler().fireEvent(new ValueChangeEvent<PlaybackError>(new PlaybackError(0, 0)));
        }
        return canSubmit;
    }
}
