/*
 * Provides a mock ad plugin that plays a fake ad pod without any third-party ad library, moving
 * through a small state machine. The expected order is prepareAds (RESTING to PREPARING),
 * preloadPod (PREPARING to PRELOADING), then start() on the shared media control (PRELOADING to
 * PLAYING). Any call made in the wrong state fires an AdErrorException to the error listeners and
 * leaves the state as it was. Subclasses supply startMockProgress, which advances the control's
 * position once playback begins, and finishAd, which ends the ad; both shown subclasses move the
 * state back to PREPARING there.
 */
package com.calbeto.pdk.ads.qa;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.calbeto.event.ValueChangeEvent;
import com.calbeto.pdk.ads.api.AdErrorException;
import com.calbeto.pdk.ads.api.AdMediaPlayerControl;
import com.calbeto.pdk.ads.api.AdPlaybackState;
import com.calbeto.pdk.ads.api.AdvertiserImplementation;
import com.calbeto.pdk.ads.impl.core.AdvertiserImplementationAbstract;
import com.calbeto.pdk.smil.api.shared.data.Clip;
import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.util.log.debug.Debug;

/**
 * a basic implemetentation that is not reliant on any particular ad plugin from a 3rd party (localytics, google, etc)
 */
public abstract class AdvertiserImplementationAbstractTest extends AdvertiserImplementationAbstract implements AdvertiserImplementation {

    public AdvertiserImplementationAbstractTest(int adDuration, Activity activity) {
        this.adDuration = adDuration;
        this.activity = activity;
    }

    /**
     * Length of the mock ad. It is given to the control as its duration and used by subclasses to
     * decide when the ad ends.
     */
    protected final int adDuration;
    protected final Activity activity;
    protected Playlist playlist;

    /**
     * State shared by the methods below and by the subclasses' progress code. It starts at
     * RESTING, so prepareAds must be the first accepted call.
     */
    protected State state = State.RESTING;

    /**
     * Returns the state to RESTING no matter what state it was in, so prepareAds will be accepted
     * again. The stored playlist and the control's values are left as they are.
     */
    public void reset() {
        Debug.get().log("AdvertiserImplementationAbstractTest, resetting state to "+State.RESTING);
        state = State.RESTING;
    }

    protected enum State {
        RESTING,
        PREPARING,
        PRELOADING,
        PLAYING
    }

    /**
     * The one control handed out by both asAdMediaPlayerControl and asMediaPlayerControl. Its
     * start() marks it as playing first and then runs the state check in onStart.
     */
    protected final MediaPlayerControlTestImpl adMediaPlayerControl = new MediaPlayerControlTestImpl() {
        @Override
        public void start() {
            Debug.get().log("AdvertiserImplementationAbstractTest, start");
            super.start();
            onStart();
        }
    };

    /**
     * Reached only through adMediaPlayerControl.start(). By then super.start() has already set the
     * playing flag, so the flag stays set even when this check fails.
     */
    private void onStart() {
        if ( state != State.PRELOADING ) {
            adErrorExceptionHasValueChangeHandlers.fireEvent(new ValueChangeEvent<>(new AdErrorException(new IllegalStateException("ADK called adMediaPlayerControl.start() outside of ad plugin preload state"))));
            return;
        }

        Debug.get().info("AdvertiserImplementationAbstractTest Ad Plugin changing state to PLAYING");
        state = State.PLAYING;

        // Resets the control for a new pod: duration is adDuration, position is 0, buffering is
        // full, and only pausing is allowed.
        adMediaPlayerControl.setDuration(adDuration);
        adMediaPlayerControl.setCurrentPosition(0);
        adMediaPlayerControl.setBufferedPercentage(100);
        adMediaPlayerControl.setCanSeekForward(false);
        adMediaPlayerControl.setCanSeekBackward(false);
        adMediaPlayerControl.setCanPause(true);

        // Tells listeners that the pod has started. The event has no ad info and holds an empty
        // Playlist.
        adPlaybackStateHasValueChangeHandlers.fireEvent(new ValueChangeEvent<>(
                new AdPlaybackState(
                        null,
                        new Playlist(),
                        AdPlaybackState.State.ON_AD_POD_START)));

        // Runs last, after the state becomes PLAYING and the control is reset, because the
        // subclasses' finishAd only accepts the PLAYING state.
        startMockProgress();
    }

    protected abstract void startMockProgress();

    @Override
    public boolean preloadPod(Clip inputClip) {
        Debug.get().log("AdvertiserImplementationAbstractTest, preloadPod");

        // The checks run in order: state, then null clip, then index range. For example, a
        // prepared playlist with 3 base clips accepts clip index 2 and rejects index 3. The
        // playlist used for the range check is the one stored by prepareAds.
        if ( state != State.PREPARING ) {
            adErrorExceptionHasValueChangeHandlers.fireEvent(new ValueChangeEvent<>(new AdErrorException(new IllegalStateException("ADK called preloadPod outside of ad plugin PREPARING state, the state was "+state))));
            return false;
        } else if ( inputClip == null ) {
            adErrorExceptionHasValueChangeHandlers.fireEvent(new ValueChangeEvent<>(new AdErrorException(new NullPointerException("ADK called preloadPod with null clip"))));
            return false;
        } else if ( inputClip.getClipIndex() >= playlist.getBaseClips().size() ) {
            adErrorExceptionHasValueChangeHandlers.fireEvent(new ValueChangeEvent<>(new AdErrorException(new IllegalStateException("ADK called preloadPod with clip index outside range of prepared ads"))));
            return false;
        }

        Debug.get().info("AdvertiserImplementationAbstractTest Ad Plugin changing state to PRELOADING");
        // Only this state lets the control's start() continue into onStart.
        state = State.PRELOADING;

        return true;
    }

    @Override
    public void prepareAds(Playlist playlist) {
        Debug.get().log("AdvertiserImplementationAbstractTest, prepareAds");

        // A second prepareAds without reset(), or one made after a pod has finished (which leaves
        // the state at PREPARING), is rejected here and keeps the earlier playlist.
        if ( state != State.RESTING ) {
            adErrorExceptionHasValueChangeHandlers.fireEvent(new ValueChangeEvent<>(new AdErrorException(new IllegalStateException("ADK calling prepareAds outside of ad plugin resting state"))));
            return;
        }

        // Stored so preloadPod can check clip indexes against its base clips.
        this.playlist = playlist;

        Debug.get().info("AdvertiserImplementationAbstractTest Ad Plugin changing state to PREPARING");
        state = State.PREPARING;
    }

    @Override
    public boolean isAdClip(Clip clip) {
        // Every clip is treated as an ad clip.
        return true;
    }

    @Override
    public boolean hasPlaybackView() {
        return true;
    }

    @Override
    public AdMediaPlayerControl asAdMediaPlayerControl() {
        return adMediaPlayerControl;
    }

    @Override
    public MediaController.MediaPlayerControl asMediaPlayerControl() {
        return adMediaPlayerControl;
    }

    @Override
    public void setParentView(FrameLayout frameLayout) {

    }

    /**
     * Ends the current ad. Subclasses call it from their mock progress code.
     */
    protected abstract void finishAd();

    public int getAdDuration() {
        return adDuration;
    }
}
