/*
 * Mock ad plugin that plays the whole ad duration and then fires ON_AD_POD_END. After start(), a
 * scheduled task copies the elapsed wall-clock time into the shared control's position. Once that
 * position reaches adDuration, finishAd pauses the control and returns the state to PREPARING. The
 * pause then makes the task shut its scheduler down. The scheduler is rebuilt for each new pod,
 * and destroying the lifecycle shuts it down early.
 */
package com.calbeto.pdk.ads.qa;

import android.app.Activity;

import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.pdk.ads.api.AdErrorException;
import com.calbeto.pdk.ads.api.AdPlaybackState;
import com.calbeto.pdk.ads.api.AdvertiserImplementation;
import com.calbeto.pdk.smil.api.shared.data.Clip;
import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.util.log.debug.Debug;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * an ad implementation that plays a mock ad for its whole duration and then ends the ad pod
 *
 */
public class AdvertiserImplementationHappyPathTestImpl extends AdvertiserImplementationAbstractTest implements AdvertiserImplementation {

    public AdvertiserImplementationHappyPathTestImpl(int adDuration, Activity activity) {
        super(adDuration, activity);
        Debug.get().log("------------------ starting AdvertiserImplementationHappyPathTestImpl -----------");
    }

    /**
     * Replaced in startMockProgress whenever an earlier pod or destroy() has shut it down.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    @Override
    public boolean preloadPod(Clip inputClip) {
        return super.preloadPod(inputClip);
    }

    @Override
    public String getId() {
        return getClass().getName();
    }

    /**
     * Start time that positions are measured from. It is reset at each startMockProgress.
     */
    long startedTime = System.currentTimeMillis();

    /**
     * basic mock progress will set the currentPosition to now minus when ad was started
     */
    @Override
    protected void startMockProgress() {
        Debug.get().info("AdvertiserImplementationHappyPathTestImpl START Mock Progress");

        // Short ads tick once at their own length; others tick every 200 ms. For example, 500
        // gives a 500 ms tick and 5000 gives 200 ms. A negative adDuration would reach
        // scheduleAtFixedRate, which throws IllegalArgumentException for a non-positive period.
        int updateInterval = (adDuration < 1000) ? adDuration : 200;
        startedTime = System.currentTimeMillis();

        // A zero-length ad is handled with one immediate update. The position 0 is already at
        // least 0, so a playing control finishes the pod at once.
        if ( updateInterval == 0 ) {
            updateProgress();
            return;
        }

        // A shut-down executor rejects new tasks, so a new one is needed for any pod after the
        // first.
        if ( scheduler.isShutdown() ) {
            scheduler = Executors.newScheduledThreadPool(1);
        }

        scheduler.scheduleAtFixedRate(new Runnable() {
                      @Override
                      public void run() {
                          updateProgress();
                          if ( adMediaPlayerControl.isPlaying() == false ) {
                              // finishAd pauses the control, so the tick that ends the ad also
                              // stops the scheduler.
                              scheduler.shutdownNow();
                          }
                      }
                  },
            updateInterval,
            updateInterval,
            TimeUnit.MILLISECONDS);
    }

    private void updateProgress() {
        Debug.get().info("AdvertiserImplementationHappyPathTestImpl Running Ad updateProgress, currentPosition "+adMediaPlayerControl.getCurrentPosition());

        // Compares the position written by the previous tick. For example, with adDuration 1000
        // and 200 ms ticks, the tick near 1000 ms writes about 1000, and that tick or the next one
        // finishes the ad.
        if ( adMediaPlayerControl.getCurrentPosition() >= adDuration ) {
            if ( adMediaPlayerControl.isPlaying() ) {
                Debug.get().info("AdvertiserImplementationHappyPathTestImpl Ad Plugin finishing");
                finishAd();
            }
        } else if ( adMediaPlayerControl.isPlaying() ) {
            // Elapsed milliseconds narrowed from long to int.
            int timeFromStarted = new Long(System.currentTimeMillis()-startedTime).intValue();
            adMediaPlayerControl.setCurrentPosition(timeFromStarted);
        }
    }

    @Override
    protected void finishAd() {
        Debug.get().log("AdvertiserImplementationHappyPathTestImpl, finishAd");

        if (state != State.PLAYING) {
            adErrorExceptionHasValueChangeHandlers.fireEvent(new ValueChangeEvent<>(new AdErrorException(new IllegalStateException("ad plugin tried to end ad outside of ad playing state"))));
            return;
        }

        Debug.get().info("AdvertiserImplementationHappyPathTestImpl Ad Plugin changing state to PREPARING in finishAd");
        // The state is set to PREPARING before the event fires, so listeners reacting to the pod
        // end can call preloadPod again.
        state = State.PREPARING;
        adMediaPlayerControl.pause();

        Debug.get().log("AdvertiserImplementationHappyPathTestImpl, fire AdPlaybackState.State.ON_AD_POD_END");

        adPlaybackStateHasValueChangeHandlers.fireEvent(new ValueChangeEvent<>(
                new AdPlaybackState(
                        null,
                        new Playlist(),
                        AdPlaybackState.State.ON_AD_POD_END)));
    }

    @Override
    public Lifecycle getLifecycle() {
        // Destroying ends the mock progress of a pod still playing.
        return new Lifecycle() {
            @Override
            public void destroy() {
                scheduler.shutdownNow();
            }
        };
    }
}
