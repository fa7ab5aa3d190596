/*
 * Drives a MediaPlayingTimerCore from one background thread. The constructor starts a fixed-rate
 * update task, and play, pause, handler registration, handler removal and destroy are each wrapped
 * in a small Runnable or Callable and submitted to the same single-thread executor, so the core is
 * touched only from that thread and in submission order. Play, pause and removal return at once,
 * while registering a status handler and destroying wait for their task to finish. Once the
 * executor is shut down, each operation reports a PlayerException to the exception listener
 * instead of submitting work. The status handler and lifecycle objects share the executor, core
 * and listener with the outer class.
 */
package com.calbeto.pdk.player.impl.core;

import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.event.HandlerRegistration;
import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.event.PLEvent;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.error.api.HasPlayerExceptionListener;
import com.calbeto.pdk.error.api.PlayerException;
import com.calbeto.pdk.player.api.MediaPlayingTimer;
import com.calbeto.pdk.player.api.MediaPlayingTimerStatus;
import com.calbeto.util.log.debug.Debug;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MediaPlayingTimerDefaultImpl implements MediaPlayingTimer {

    private final MediaPlayingTimerCore mediaPlayingTimerCore;
    /**
     * A single-thread pool, so update ticks, play, pause and handler changes on the core never
     * overlap and run in the order they were queued.
     */
    private final ScheduledExecutorService executor;
    private final HasPlayerExceptionListener hasPlayerExceptionListener;
    /**
     * Milliseconds between update ticks; used once, to schedule the repeating update task.
     */
    private final long timerDuration;
    private final HasValueChangeHandlers<MediaPlayingTimerStatus> mediaPlayingTimerStatusHandler;
    private final Lifecycle lifecycle;

    /**
     * Get the lifecycle manager for this object
     *
     * @return the lifecycle manager
     */
    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    public MediaPlayingTimerDefaultImpl(HasPlayerExceptionListener hasPlayerExceptionListener,
                                 long timerDuration) {
        this.hasPlayerExceptionListener = hasPlayerExceptionListener;
        this.timerDuration = timerDuration;
        this.mediaPlayingTimerCore = new MediaPlayingTimerCore();
        Debug.get().log("new MediaPlayingTimerDefaultImpl");
        // One thread is what keeps core access serialized; a larger pool would let ticks and play
        // or pause run on the core at the same time.
        executor = Executors.newScheduledThreadPool(1);
        mediaPlayingTimerStatusHandler = new MediaPlayingTimerStatusHandler(this.executor, mediaPlayingTimerCore, hasPlayerExceptionListener);
        // The handler and lifecycle receive the same executor and core, so their work lands on the
        // same queue as the ticks.
        lifecycle = new LifecycleDefaultImpl(this.executor, this.hasPlayerExceptionListener, this.mediaPlayingTimerCore);

        // An initial delay of 0 runs the first update at once, then every timerDuration ms; with
        // 250 that is a tick at 0, 250, 500 ms and so on. The task keeps repeating until destroy
        // shuts the executor down.
        executor.scheduleAtFixedRate(new TimerUpdateRunnable(mediaPlayingTimerCore), 0, timerDuration, TimeUnit.MILLISECONDS);
    }

    @Override
    public void play() {
        // The Future is not kept, so play returns before the core has changed state. After
        // destroy, the executor no longer accepts tasks, so the failure is reported to the
        // listener rather than submitting and getting a RejectedExecutionException.
        if ((!executor.isShutdown()) && (!executor.isTerminated())) {
            executor.submit(new TimerPlayRunnable(mediaPlayingTimerCore));
        } else {
            hasPlayerExceptionListener.fireEvent(new ValueChangeEvent<PlayerException>(new PlayerException("failed to play media timer", 0, 0)));
        }
    }

    @Override
    public void pause() {
        if ((!executor.isShutdown()) && (!executor.isTerminated())) {
            // Like play, this does not wait. Any exception thrown by core.pause is held in the
            // discarded Future and is not reported.
            executor.submit(new TimerPauseCallable(mediaPlayingTimerCore));
        } else {
            hasPlayerExceptionListener.fireEvent(new ValueChangeEvent<PlayerException>(new PlayerException("failed to pause media timer", 0, 0)));
        }
    }

    @Override
    public HasValueChangeHandlers<MediaPlayingTimerStatus> getStatusChangeHandler() {
        return mediaPlayingTimerStatusHandler;
    }

    //Should be run from the background thread
    private static class TimerPlayRunnable implements Runnable {

        private final MediaPlayingTimerCore timer;

        public TimerPlayRunnable(MediaPlayingTimerCore timer) {
            this.timer = timer;
        }

        @Override
        public void run() {
            this.timer.play();
        }
    }

    //Should be run from the background thread
    private static class TimerUpdateRunnable implements Runnable {

        private final MediaPlayingTimerCore timer;

        public TimerUpdateRunnable(MediaPlayingTimerCore timer) {
            this.timer = timer;
        }

        @Override
        public void run() {
            this.timer.update();
        }
    }

    //Should be run from the background thread
    private static class TimerPauseCallable implements Callable<TimerCallablePayload> {

        private final MediaPlayingTimerCore timer;

        public TimerPauseCallable(MediaPlayingTimerCore timer) {
            this.timer = timer;
        }

        @Override
        public TimerCallablePayload call() throws Exception {
            this.timer.pause();
            // The empty payload only gives the Callable a result; destroy calls get() on it purely
            // to wait for completion.
            return new TimerCallablePayload();
        }
    }

    //Should be run from the background thread
    private static class TimerDestroyCallable implements Callable<TimerCallablePayload> {

        private final MediaPlayingTimerCore timer;

        public TimerDestroyCallable(MediaPlayingTimerCore timer) {
            this.timer = timer;
        }

        @Override
        public TimerCallablePayload call() throws Exception {
            // Runs as a queued task, so every tick, play or pause submitted earlier has finished
            // before the core is destroyed.
            this.timer.destroy();
            return new TimerCallablePayload();
        }
    }

    //Should be run from the background thread
    private static class RemoveHandlerCallable implements Callable<TimerCallablePayload> {

        private final HandlerRegistration handlerRegistration;

        public RemoveHandlerCallable(HandlerRegistration handlerRegistration) {
            this.handlerRegistration = handlerRegistration;
        }

        @Override
        public TimerCallablePayload call() throws Exception {
            // Runs on the executor so the removal cannot interleave with an update tick that may
            // be notifying handlers.
            this.handlerRegistration.removeHandler();
            return new TimerCallablePayload();
        }
    }

    /**
     * Carries no data; it exists so the no-result tasks can be Callables whose completion can be
     * awaited.
     */
    private static class TimerCallablePayload {
    }

    //Should be run from the background thread
    private static class TimerAddHandlerCallable implements Callable<TimerAddHandlerCallablePayload> {

        private final MediaPlayingTimerCore timer;
        private final ValueChangeHandler<MediaPlayingTimerStatus> mediaPlayingTimerStatusValueChangeHandler;

        public TimerAddHandlerCallable(MediaPlayingTimerCore timer, ValueChangeHandler<MediaPlayingTimerStatus> mediaPlayingTimerStatusValueChangeHandler) {
            this.timer = timer;
            this.mediaPlayingTimerStatusValueChangeHandler = mediaPlayingTimerStatusValueChangeHandler;
        }

        @Override
        public TimerAddHandlerCallablePayload call() throws Exception {
            // Registration happens on the executor thread, so the core's handler list is only
            // changed in order with the update ticks.
            HandlerRegistration handlerRegistration = this.timer.getStatusChangeHandler().addValueChangeHandler(mediaPlayingTimerStatusValueChangeHandler);
            return new TimerAddHandlerCallablePayload(handlerRegistration);
        }
    }

    /**
     * Carries the registration back across the Future to the thread that asked for it.
     */
    private static class TimerAddHandlerCallablePayload {

        private final HandlerRegistration handlerRegistration;

        public TimerAddHandlerCallablePayload(HandlerRegistration handlerRegistration) {
            this.handlerRegistration = handlerRegistration;
        }

        public HandlerRegistration getHandlerRegistration() {
            return handlerRegistration;
        }
    }

    /**
     * Gives clients a registration point that is usable from any thread: adding a handler is run
     * on the executor while the caller waits, and the returned handle queues its removal on the
     * same executor.
     */
    private static class MediaPlayingTimerStatusHandler implements HasValueChangeHandlers<MediaPlayingTimerStatus> {

        private final ExecutorService executor;
        private final MediaPlayingTimerCore mediaPlayingTimerCore;
        private final HasPlayerExceptionListener hasPlayerExceptionListener;

        private MediaPlayingTimerStatusHandler(ExecutorService executor, MediaPlayingTimerCore mediaPlayingTimerCore, HasPlayerExceptionListener hasPlayerExceptionListener) {
            this.executor = executor;
            this.mediaPlayingTimerCore = mediaPlayingTimerCore;
            this.hasPlayerExceptionListener = hasPlayerExceptionListener;
        }

        @Override
        public void fireEvent(PLEvent<?> plEvent) {

        }

        @Override
        public HandlerRegistration addValueChangeHandler(ValueChangeHandler<MediaPlayingTimerStatus> mediaPlayingTimerStatusValueChangeHandler) {
            if ((!executor.isShutdown()) && (!executor.isTerminated())) {
                try {
                    // get() blocks the caller until the registration task has run, which happens
                    // after any ticks, plays or pauses already queued.
                    Future<TimerAddHandlerCallablePayload> timerAddHandlerCallablePayloadFuture = executor.submit(new TimerAddHandlerCallable(mediaPlayingTimerCore, mediaPlayingTimerStatusValueChangeHandler));
                    final HandlerRegistration handlerRegistration = timerAddHandlerCallablePayloadFuture.get().getHandlerRegistration();

                    // Wraps the core's registration so removal is also routed through the executor
                    // instead of running on the caller's thread; it does not wait.
                    return new HandlerRegistration() {

                        @Override
                        public void removeHandler() {
                            if ((!executor.isShutdown()) && (!executor.isTerminated())) {
                                executor.submit(new RemoveHandlerCallable(handlerRegistration));
                            } else {
                                // Removing after destroy cannot reach the core, so the failure is
                                // reported and the handler stays registered on the destroyed core.
                                hasPlayerExceptionListener.fireEvent(new ValueChangeEvent<PlayerException>(new PlayerException("failed to remove media timer handler", 0, 0)));
                            }
                        }
                    };
                } catch (InterruptedException e) {
                    // Both failures are reported and control falls through to the no-op handle
                    // below, so callers always receive a non-null registration.
                    hasPlayerExceptionListener.fireEvent(new ValueChangeEvent<PlayerException>(new PlayerException(e, 0, 0)));
                } catch (ExecutionException e) {
                    hasPlayerExceptionListener.fireEvent(new ValueChangeEvent<PlayerException>(new PlayerException(e, 0, 0)));
                }
                // A no-op handle returned after a failed registration; calling removeHandler on it
                // does nothing.
                return new HandlerRegistration() {
                    @Override
                    public void removeHandler() {
                    }
                };
            } else {
                // The executor is already shut down, so nothing is registered; the error is
                // reported and a no-op handle is returned.
                hasPlayerExceptionListener.fireEvent(new ValueChangeEvent<PlayerException>(new PlayerException("failed to play media timer", 0, 0)));
                return new HandlerRegistration() {
                    @Override
                    public void removeHandler() {
                    }
                };
            }
        }
    }

    private static class LifecycleDefaultImpl implements Lifecycle {

        private final ExecutorService executor;
        private final HasPlayerExceptionListener hasPlayerExceptionListener;
        private final MediaPlayingTimerCore mediaPlayingTimerCore;

        private LifecycleDefaultImpl(ExecutorService executor, HasPlayerExceptionListener hasPlayerExceptionListener, MediaPlayingTimerCore mediaPlayingTimerCore) {
            this.executor = executor;
            this.hasPlayerExceptionListener = hasPlayerExceptionListener;
            this.mediaPlayingTimerCore = mediaPlayingTimerCore;
        }

        /**
         * Clean up and destroy the module
         */
        @Override
        public void destroy() {
            Debug.get().log("new MediaPlayingTimerDefaultImpl, shutdown");
            // Destroys the core on the executor and waits for it, so it runs after all queued work
            // and before shutdown begins.
            if ((!executor.isShutdown()) && (!executor.isTerminated())) {
                try {
                    executor.submit(new TimerDestroyCallable(mediaPlayingTimerCore)).get();
                } catch (InterruptedException e) {
                    // The interrupt or the exception thrown by core.destroy is reported, and
                    // shutdown still proceeds below.
                    hasPlayerExceptionListener.fireEvent(new ValueChangeEvent<PlayerException>(new PlayerException(e, 0, 0)));
                } catch (ExecutionException e) {
                    hasPlayerExceptionListener.fireEvent(new ValueChangeEvent<PlayerException>(new PlayerException(e, 0, 0)));
                }
            } else {
                // A second destroy call lands here; the executor shutdown below is still invoked
                // and has no further effect on a pool that is already shut down.
                hasPlayerExceptionListener.fireEvent(new ValueChangeEvent<PlayerException>(new PlayerException("failed to destroy media timer", 0, 0)));
            }
            // shutdown cancels the fixed-rate update task and rejects new submissions. Running
            // tasks then get up to 60 seconds to finish before shutdownNow interrupts them.
            executor.shutdown();
            try {
                if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException ie) {
                // Interrupted while waiting, so stop remaining work at once instead of waiting out
                // the 60 seconds.
                executor.shutdownNow();
            }
        }
    }
}
