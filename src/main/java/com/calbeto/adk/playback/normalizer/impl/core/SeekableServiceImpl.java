/*
 * Runs every call into a SeekableDefaultImpl on one worker thread, so after construction that
 * object is used only from tasks on that thread. State changes such as seekTo, seekToFinished, the
 * blocking events and playback start or stop are queued, and the caller returns at once.
 * setCanSeek, reset, the two queries and handler registration instead wait for their task to
 * finish. The pool runs one task at a time in submission order, so a waiting call sees the effect
 * of every task queued before it. When the executor is shut down, interrupted or a waited-on task
 * throws, the failure goes to the exception listener and the query returns a default value.
 */
package com.calbeto.adk.playback.normalizer.impl.core;

import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.adk.playback.normalizer.api.SeekSuccessEvent;
import com.calbeto.adk.playback.normalizer.api.Seekable;
import com.calbeto.event.HandlerRegistration;
import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.event.PLEvent;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.error.api.HasPlayerExceptionListener;
import com.calbeto.pdk.error.api.PlayerException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SeekableServiceImpl implements Seekable {
    /**
     * The wrapped object, used only from tasks run on executor, including the handler registration
     * done by SeekSuccessHandler.
     */
    private final SeekableDefaultImpl seekable;
    private final HasValueChangeHandlers<SeekSuccessEvent> seekSuccessHandler;
    /**
     * Once this is shut down, no task is queued any more, and each call reports a PlayerException
     * instead.
     */
    private final ExecutorService executor;
    private final HasPlayerExceptionListener hasPlayerExceptionListener;

    public SeekableServiceImpl(HasCurrentTime hasCurrentTime, int seekPrecision, int failedSeekResetThreshold, int shortSeekResetThreshold, HasPlayerExceptionListener hasPlayerExceptionListener) {
        this.hasPlayerExceptionListener = hasPlayerExceptionListener;

        seekable = new SeekableDefaultImpl(hasCurrentTime, seekPrecision, failedSeekResetThreshold, shortSeekResetThreshold);
        // One thread, so tasks never overlap and run in the order they were submitted; that order
        // is what lets later calls see earlier state changes.
        executor = Executors.newFixedThreadPool(1);
        seekSuccessHandler = new SeekSuccessHandler(this);
    }

    /**
     * Waits until the flag has been applied, so the caller knows it is in place before any later
     * call.
     */
    public void setCanSeek(final CanSeek canSeek) {
        submitSynchronous(new Callable<SeekableCallablePayload>() {
            @Override
            public SeekableCallablePayload call() throws Exception {
                seekable.setCanSeek(canSeek);

                return new SeekableCallablePayload();
            }
        });
    }

    /**
     * Returns before the task runs; eventName is captured by the anonymous task, hence final.
     */
    @Override
    public void blockingEventStart(final String eventName) {
        submitAsynchronous(new Callable<SeekableCallablePayload>() {
            @Override
            public SeekableCallablePayload call() throws Exception {
                seekable.blockingEventStart(eventName);

                return new SeekableCallablePayload();
            }
        });
    }

    @Override
    public void blockingEventEnd(final String eventName) {
        submitAsynchronous(new Callable<SeekableCallablePayload>() {
            @Override
            public SeekableCallablePayload call() throws Exception {
                seekable.blockingEventEnd(eventName);

                return new SeekableCallablePayload();
            }
        });
    }

    @Override
    public int getCurrentPosition() {
        SeekableCallablePayload seekableCallablePayload =
        submitSynchronous(new Callable<SeekableCallablePayload>() {
            @Override
            public SeekableCallablePayload call() throws Exception {
                SeekableCallablePayload seekableCallablePayload = new SeekableCallablePayload();
                seekableCallablePayload.currentPosition = seekable.getCurrentPosition();
                return seekableCallablePayload;
            }
        });

        // Null means the task never ran or failed, for example after the executor was shut down,
        // and -1 is then returned as the position.
        if (seekableCallablePayload == null) {
            return -1;
        }
        return seekableCallablePayload.currentPosition;
    }

    @Override
    public void seekTo(final int position) {
        submitAsynchronous(new Callable<SeekableCallablePayload>() {
            @Override
            public SeekableCallablePayload call() throws Exception {
                seekable.seekTo(position);

                return new SeekableCallablePayload();
            }
        });
    }

    @Override
    public void seekToFinished(final int position) {
        submitAsynchronous(new Callable<SeekableCallablePayload>() {
            @Override
            public SeekableCallablePayload call() throws Exception {
                seekable.seekToFinished(position);

                return new SeekableCallablePayload();
            }
        });
    }

    /**
     * Waits for the reset, so an isResetting call made afterwards is queued behind it and reflects
     * it.
     */
    @Override
    public void reset() {
        submitSynchronous(new Callable<SeekableCallablePayload>() {
            @Override
            public SeekableCallablePayload call() throws Exception {
                seekable.reset();

                return new SeekableCallablePayload();
            }
        });
    }

    @Override
    public boolean isResetting() {
        SeekableCallablePayload seekableCallablePayload =
        submitSynchronous(new Callable<SeekableCallablePayload>() {
            @Override
            public SeekableCallablePayload call() throws Exception {
                SeekableCallablePayload seekableCallablePayload = new SeekableCallablePayload();
                seekableCallablePayload.isResetting = seekable.isResetting();
                return seekableCallablePayload;
            }
        });

        // Same fallback as getCurrentPosition: a query that could not run answers false.
        if (seekableCallablePayload == null) {
            return false;
        }
        return seekableCallablePayload.isResetting;
    }

    @Override
    public void playbackStarted() {
        submitAsynchronous(new Callable<SeekableCallablePayload>() {
            @Override
            public SeekableCallablePayload call() throws Exception {
                seekable.playbackStarted();

                return new SeekableCallablePayload();
            }
        });
    }

    @Override
    public void playbackStopped() {
        submitAsynchronous(new Callable<SeekableCallablePayload>() {
            @Override
            public SeekableCallablePayload call() throws Exception {
                seekable.playbackStopped();

                return new SeekableCallablePayload();
            }
        });
    }

    @Override
    public HasValueChangeHandlers<SeekSuccessEvent> getSeekSuccessHandler() {
        return seekSuccessHandler;
    }

    @Override
    public Lifecycle getLifecycle() {
        return null;
    }

// private

    private static class SeekSuccessHandler implements HasValueChangeHandlers<SeekSuccessEvent> {
        /**
         * Exposes the inner seek-success handlers through the worker thread: registering waits on
         * it, removal is queued, and fireEvent here does nothing, so events come only from the
         * wrapped object.
         */
        private final SeekableServiceImpl seekableService;

        private SeekSuccessHandler(SeekableServiceImpl seekableService) {
            this.seekableService = seekableService;
        }

        @Override
        public HandlerRegistration addValueChangeHandler(final ValueChangeHandler<SeekSuccessEvent> handler) {
            // Registration runs on the worker, so the inner handler list is only changed there,
            // and the inner registration comes back in the payload.
            final SeekableCallablePayload seekableCallablePayload =
            seekableService.submitSynchronous(new Callable<SeekableCallablePayload>() {
                @Override
                public SeekableCallablePayload call() throws Exception {
                    SeekableCallablePayload seekableCallablePayload = new SeekableCallablePayload();
                    seekableCallablePayload.seekSuccessHandlerRegistration = seekableService.seekable.getSeekSuccessHandler().addValueChangeHandler(handler);
                    return seekableCallablePayload;
                }
            });

            // If registering failed, a registration that does nothing is returned, so callers
            // never receive null.
            if (seekableCallablePayload == null) {
                return new HandlerRegistration() {
                    @Override
                    public void removeHandler() {
                    }
                };
            }

            return new HandlerRegistration() {
                @Override
                public void removeHandler() {
                    // Removal is queued rather than awaited, so it takes effect only after the
                    // tasks already in the queue have run.
                    seekableService.submitAsynchronous(new Callable<SeekableCallablePayload>() {
                        @Override
                        public SeekableCallablePayload call() throws Exception {
                            seekableCallablePayload.seekSuccessHandlerRegistration.removeHandler();
                            return new SeekableCallablePayload();
                        }
                    });
                }
            };
        }

        @Override
        public void fireEvent(PLEvent<?> event) {

        }
    }

    /**
     * The Future is dropped, so the caller does not learn when the task ran. On a shut-down
     * executor a PlayerException is reported and nothing is queued.
     */
    private void submitAsynchronous(Callable<SeekableCallablePayload> callable) {
        if (executor.isShutdown() || executor.isTerminated()) {
            hasPlayerExceptionListener.fireEvent(new ValueChangeEvent<>(new PlayerException("failed to update seekable because thread executor is shutdown", 0, 0)));
            return;
        }

        executor.submit(callable);
    }

    /**
     * Blocks the caller until the task finishes and returns its payload, or returns null after
     * reporting a PlayerException. It must not be called from a task already on the executor,
     * since the single worker would then wait on itself.
     */
    private SeekableCallablePayload submitSynchronous(Callable<SeekableCallablePayload> callable) {

        if (executor.isShutdown() || executor.isTerminated()) {
            hasPlayerExceptionListener.fireEvent(new ValueChangeEvent<>(new PlayerException("failed to update seekable because thread executor is shutdown", 0, 0)));
            return null;
        }

        try {
            return executor.submit(callable).get();
        }
        catch (InterruptedException e) {
            // get() cleared the interrupt flag when it threw, so it is set again for the calling
            // thread to see.
            Thread.currentThread().interrupt();
            hasPlayerExceptionListener.fireEvent(new ValueChangeEvent<>(new PlayerException(e, 0, 0)));
        }
        catch (ExecutionException e) {
            // The ExecutionException wraps what the task threw, and it is passed on wrapped once
            // more in a PlayerException.
            hasPlayerExceptionListener.fireEvent(new ValueChangeEvent<>(new PlayerException(e, 0, 0)));
        }

        return null;
    }

    /**
     * Carries a result from the worker back to the waiting caller; each task fills only the field
     * its caller reads. Future.get makes the worker's writes visible to the caller.
     */
    private static class SeekableCallablePayload {
        int currentPosition;
        HandlerRegistration seekSuccessHandlerRegistration;
        boolean isResetting;
    }

    /**
     * Stops the worker; after destroy, each submit path reports a PlayerException instead of
     * queuing.
     */
    private static class LifecycleDefaultImpl implements Lifecycle {
        private final SeekableServiceImpl seekableService;

        private LifecycleDefaultImpl(SeekableServiceImpl seekableService) {
            this.seekableService = seekableService;
        }

        @Override
        public void destroy() {
            seekableService.executor.shutdown(); // Disable new tasks from being submitted
            try {
                // Wait a while for existing tasks to terminate
                if (!seekableService.executor.awaitTermination(60, TimeUnit.SECONDS)) {
                    seekableService.executor.shutdownNow(); // Cancel currently executing tasks
                }
            }
            catch (InterruptedException ie) {
                // The wait was interrupted, so the worker is stopped at once instead of waiting
                // any longer.
                seekableService.executor.shutdownNow();
            }
        }
    }
}
