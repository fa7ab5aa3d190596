/*
 * Polls a current position at a fixed interval and pushes each value to a consumer, using a
 * private single-thread executor for all timing and state. The constructor starts polling at once
 * by queuing the timer's start. Each tick reports a value, sleeps on the worker thread, then
 * queues the next tick. Stopping and shutdown go through the returned Lifecycle, whose destroy()
 * queues a stop behind the running tick and then shuts the executor down.
 */
package com.calbeto.adk.videokernel.impl.android.hls.state;

import com.calbeto.adk.lifecycle.HasLifecycle;
import com.calbeto.adk.lifecycle.Lifecycle;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class HLSPlaybackStateUpdater implements HasLifecycle{
    private final Lifecycle lifecycle;

    /**
     * interval is passed to Thread.sleep, so it is in milliseconds. With 500, the first update
     * comes right away and later ones about every 500 ms plus the time each update takes.
     */
    public HLSPlaybackStateUpdater(CanUpdateCurrentPosition canUpdateCurrentPosition, long interval, HasCurrentPosition hasCurrentPosition)
    {
        ExecutorService executor = Executors.newFixedThreadPool(1);
        Timer timer = new Timer(canUpdateCurrentPosition, interval, hasCurrentPosition, executor);
        executor.submit(new TimerStartCallable(timer));
        lifecycle = new LifecycleDefaultImpl(executor, timer);
    }

    @Override
    public Lifecycle getLifecycle()
    {
        return lifecycle;
    }

    /**
     * Called on the executor's worker thread at every tick, not on the thread that built the
     * updater.
     */
    public interface HasCurrentPosition
    {
        int getCurrentPosition();
    }

    /**
     * Receives each polled value on the worker thread; a slow update delays every later tick by
     * the same amount.
     */
    public interface CanUpdateCurrentPosition
    {
        void update(int currentPosition);
    }

    private static class TimerCallablePayload
    {

    }

    private static class TimerStartCallable implements Callable<TimerCallablePayload>
    {
        private final Timer timer;

        public TimerStartCallable(Timer timer)
        {
            this.timer = timer;
        }

        @Override
        public TimerCallablePayload call() throws Exception
        {
            timer.start();
            return new TimerCallablePayload();
        }
    }


    private static class TimerStopCallable implements Callable<TimerCallablePayload>
    {
        private final Timer timer;

        public TimerStopCallable(Timer timer)
        {
            this.timer = timer;
        }

        @Override
        public TimerCallablePayload call() throws Exception
        {
            timer.stop();
            return new TimerCallablePayload();
        }
    }

    private static class Timer
    {
        /**
         * Read and written only on the executor's worker thread, because start, stop and every
         * tick all run as tasks there; no other synchronization is used.
         */
        private boolean running = false;
        private final CanUpdateCurrentPosition canUpdateCurrentPosition;
        private final long interval;
        private final HasCurrentPosition hasCurrentPosition;
        private final ExecutorService executor;

        public Timer(CanUpdateCurrentPosition canUpdateCurrentPosition, long interval, HasCurrentPosition hasCurrentPosition, ExecutorService executor)
        {
            this.canUpdateCurrentPosition = canUpdateCurrentPosition;
            this.interval = interval;
            this.hasCurrentPosition = hasCurrentPosition;
            this.executor = executor;
        }

        // reports the position, then reschedules itself on the executor while running
        private void timer()
        {
            // The position is reported before running is checked; a queued tick runs this only
            // while the timer is running.
            canUpdateCurrentPosition.update(hasCurrentPosition.getCurrentPosition());
            if (running == true)
            {
                try
                {
                    Thread.sleep(interval);
                } catch (InterruptedException ignore)
                {
                    // An interrupt, as sent by shutdownNow(), ends polling; a tick queued after
                    // this returns without reporting because running is false.
                    running = false;
                }
                // Each tick queues the next one instead of looping, so other queued tasks get a
                // turn between ticks. The next tick does not start the timer again, so a stop
                // queued before it ends the polling with no further update. Once shutdown begins,
                // no further ticks are queued and the executor can terminate.
                if (!executor.isShutdown() && !executor.isTerminated())
                {
                    executor.submit(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (running)
                            {
                                timer();
                            }
                        }
                    });
                }
            }
        }

        public void start()
        {
            // Set before the first tick, which would otherwise report once and not reschedule.
            running = true;
            timer();
        }

        public void stop()
        {
            // Reached only through TimerStopCallable, so it runs between ticks, never during one.
            running = false;
        }
    }

    private static class LifecycleDefaultImpl implements Lifecycle
    {
        private final ExecutorService executor;
        private final Timer timer;

        private LifecycleDefaultImpl(ExecutorService executor, Timer timer)
        {
            this.executor = executor;
            this.timer = timer;
        }

        @Override
        public void destroy()
        {
            // Queues the stop and waits for it. The stop runs after the current tick finishes
            // sleeping, so destroy() can block for up to one interval. Failures of the wait are
            // ignored so shutdown proceeds.
            if (!executor.isShutdown() && !executor.isTerminated())
            {
                try
                {
                    executor.submit(new TimerStopCallable(timer)).get();
                } catch (InterruptedException ignore)
                {
                } catch (ExecutionException ignore)
                {
                }
            }
            executor.shutdown();
            try
            {
                // A tick queued before the stop still runs and returns at once, then the worker
                // exits; after 60 seconds the worker is interrupted instead.
                if (!executor.awaitTermination(60, TimeUnit.SECONDS))
                {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e)
            {
                executor.shutdownNow();
            }
        }
    }
}
