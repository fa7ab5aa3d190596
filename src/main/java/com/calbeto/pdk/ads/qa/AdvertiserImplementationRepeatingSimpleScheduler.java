/*
 * Blocks the thread that calls call() for the whole loop and returns an empty payload once stopped
 * or interrupted. A RuntimeException from run ends the loop and leaves call() with that exception.
 */
package com.calbeto.pdk.ads.qa;

import com.calbeto.util.log.debug.Debug;

import java.util.concurrent.Callable;

/**
 * Runs a StoppableRunnable every intervalMs, first after one interval, until it reports stopped.
 */
public class AdvertiserImplementationRepeatingSimpleScheduler<T> implements Callable<AdvertiserImplementationRepeatingSimpleSchedulerPayload> {

    public interface StoppableRunnable extends Runnable {
        boolean isStopped();
    }

    private final long intervalMs;
    private final StoppableRunnable stoppableRunnable;

    public AdvertiserImplementationRepeatingSimpleScheduler(final long intervalMs, final StoppableRunnable stoppableRunnable) {
        this.intervalMs = intervalMs;
        this.stoppableRunnable = stoppableRunnable;
    }

    @Override
    public AdvertiserImplementationRepeatingSimpleSchedulerPayload call() {
        try {
            // isStopped is checked only before each sleep, so a stop during the sleep still allows
            // one more run. With intervalMs 500, a stop at 200 ms still runs at 500 ms.
            while (!stoppableRunnable.isStopped()) {
                Thread.sleep(intervalMs);
                stoppableRunnable.run();
            }
        } catch (InterruptedException e) {
            Debug.get().log("AdvertiserImplementationRepeatingSimpleScheduler, interrupted");
        }
        return new AdvertiserImplementationRepeatingSimpleSchedulerPayload();
    }
}
