/*
 * Mock ad plugin that plays the ad until roughly half its duration and then fires a single "mock
 * error" AdErrorException instead of a pod-end event. After start(), a repeating scheduler runs on
 * its own single-thread executor. On each tick it writes the elapsed wall-clock time into the
 * shared control as the current position. Once the stored position reaches the halfway mark, it
 * pauses the control and calls finishAd. Pausing makes the stoppable runnable report itself
 * stopped, and finishAd moves the state back to PREPARING so another pod can be preloaded.
 */
package com.calbeto.pdk.ads.qa;

import android.app.Activity;

import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.pdk.ads.api.AdErrorException;
import com.calbeto.pdk.ads.api.AdPlaybackState;
import com.calbeto.pdk.ads.api.AdvertiserImplementation;
import com.calbeto.pdk.ads.qa.lifecycle.NoOpLifecycle;
import com.calbeto.pdk.smil.api.shared.data.Clip;
import com.calbeto.util.log.debug.Debug;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * implementation that will send one AdErrorException after half the duration of the ad pod.
 *
 */
public class AdvertiserImplementationFailureTestImpl extends AdvertiserImplementationAbstractTest implements AdvertiserImplementation {

    public AdvertiserImplementationFailureTestImpl(int adDuration, Activity activity) {
        super(adDuration, activity);
        Debug.get().log("------------------ launching AdvertiserImplementationFailureTestImpl -----------");
        // adDuration/2 is integer division, done before rounding. For example, 5001 gives 2500 and
        // 5000 gives 2500.
        this.adDurationHalfway = Math.round(adDuration/2);
    }

    private final int adDurationHalfway;
    /**
     * Time that positions are measured from. startMockProgress resets it for each pod.
     */
    private Date mockProgressStartTime = new Date();

    @Override
    protected void startMockProgress() {
        // The first argument is 500l. The runnable's isStopped turns true as soon as the control
        // is no longer playing, which happens after the halfway pause.
        AdvertiserImplementationRepeatingSimpleScheduler<AdPlaybackState> advertiserImplementationRepeatingSimpleScheduler
                = new AdvertiserImplementationRepeatingSimpleScheduler<>(500l, new AdvertiserImplementationRepeatingSimpleScheduler.StoppableRunnable() {
                    @Override
                    public void run() {
                        // Checks the position stored by an earlier tick. For example, with
                        // adDuration 10000 the halfway mark is 5000, and the ad halts on the first
                        // tick after a tick has written a position of 5000 or more.
                        if (adMediaPlayerControl.getCurrentPosition() >= adDurationHalfway) {
                            Debug.get().log("AdvertiserImplementationFailureTestImpl, " + adMediaPlayerControl.getCurrentPosition() + " is greater than or equal to " + adDurationHalfway+", halting ad");
                            adMediaPlayerControl.pause();
                            finishAd();
                        } else if (adMediaPlayerControl.isPlaying()) {
                            Date currentTime = new Date();
                            // Elapsed milliseconds since mockProgressStartTime. The long is
                            // narrowed to int for the control.
                            Long newPosition = currentTime.getTime() - mockProgressStartTime.getTime();
                            adMediaPlayerControl.setCurrentPosition(newPosition.intValue());
                            Debug.get().log("AdvertiserImplementationFailureTestImpl, setting currentPosition to " + adMediaPlayerControl.getCurrentPosition());
                        }
                    }

                    @Override
                    public boolean isStopped() {
                        return adMediaPlayerControl.isPlaying() == false;
                    }
        });

        FutureTask<AdvertiserImplementationRepeatingSimpleSchedulerPayload> playbackFailureDetectorCallablePayloadFutureTask
                = new FutureTask<>(advertiserImplementationRepeatingSimpleScheduler);

        // Each pod gets a fresh single-thread executor. shutdown() lets the task already submitted
        // run to completion but refuses new tasks.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.submit(playbackFailureDetectorCallablePayloadFutureTask);
        executor.shutdown();

        // This is reset after the task is submitted, so positions count from roughly the moment
        // start() was called.
        mockProgressStartTime = new Date();
    }

    @Override
    protected void finishAd() {
        // Only accepted while PLAYING, so a second call after the state has moved to PREPARING
        // fires a state error instead.
        if ( state != State.PLAYING ) {
            adErrorExceptionHasValueChangeHandlers.fireEvent(new ValueChangeEvent<>(new AdErrorException(new IllegalStateException("ad plugin tried to end ad outside of ad playing state, when state was "+state))));
            return;
        }

        state = State.PREPARING;

        Debug.get().log("AdvertiserImplementationFailureTestImpl, fire AdErrorException");

        // The only event sent at the end of the ad. No ON_AD_POD_END follows.
        adErrorExceptionHasValueChangeHandlers.fireEvent(new ValueChangeEvent<>(new AdErrorException("mock error")));
    }

    @Override
    public boolean preloadPod(Clip inputClip) {
        return super.preloadPod(inputClip);
    }

    @Override
    public String getId() {
        return getClass().getName();
    }

    @Override
    public Lifecycle getLifecycle() {
        // A new NoOpLifecycle is returned on each call. The executor created in startMockProgress
        // is not reached through it.
        return new NoOpLifecycle();
    }
}
