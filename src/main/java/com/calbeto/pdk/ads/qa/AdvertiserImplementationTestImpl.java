/*
 * Test double that forwards the AdvertiserImplementation calls to a swappable inner implementation
 * and records what it receives. Ad playback and error events from the current inner implementation
 * are re-fired through this wrapper's own handler sets. Listeners registered on the wrapper
 * therefore keep working when the inner implementation is replaced. Tests can read the call log
 * and the prepared playlists, fire pod start and end events directly, and force the result of
 * preloadPod.
 */
package com.calbeto.pdk.ads.qa;

import android.widget.FrameLayout;
import android.widget.MediaController;

import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.event.HandlerRegistration;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.ads.api.AdErrorException;
import com.calbeto.pdk.ads.api.AdMediaPlayerControl;
import com.calbeto.pdk.ads.api.AdPlaybackState;
import com.calbeto.pdk.ads.api.AdvertiserImplementation;
import com.calbeto.pdk.ads.api.data.AdInfo;
import com.calbeto.pdk.ads.impl.core.AdvertiserImplementationAbstract;
import com.calbeto.pdk.smil.api.shared.data.Clip;
import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.util.log.debug.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * Test implementation that delegates to an injected implementation and records the calls it receives.
 *
 */
public class AdvertiserImplementationTestImpl extends AdvertiserImplementationAbstract implements AdvertiserImplementation {

    /**
     * Entries are "prepareAds" and "preloadPod <clipIndex>", kept in call order.
     */
    private final List<String> log = new ArrayList<>();
    /**
     * Every playlist passed to prepareAds, in order. resetLog does not clear it.
     */
    private final List<Playlist> prepareAdsPlaylists = new ArrayList<>();
    private AdvertiserImplementation injectedImplementation;

    /**
     * Registrations on the current inner implementation, removed when it is replaced.
     */
    private final List<HandlerRegistration> injectedImplementationHandlers = new ArrayList<>();

    /**
     * Starts with AdvertiserImplementationNoOp as the inner implementation, so event relaying is
     * set up from the start.
     */
    public AdvertiserImplementationTestImpl() {
        setInjectedImplementation(new AdvertiserImplementationNoOp());
    }

    @Override
    public boolean preloadPod(Clip clip) {
        // The inner implementation is always called, even when an override is set. Its result, and
        // any error events it fires, still happen before the override replaces the return value.
        boolean returnVal = injectedImplementation.preloadPod(clip);
        int clipIndex = clip.getClipIndex();
        log.add("preloadPod " + clipIndex);
        // A set override wins. For example, after setWaitForPluginEvents(false), this returns
        // false even if the inner preloadPod returned true.
        if (waitForPluginEvents != null) {
            returnVal = waitForPluginEvents;
        }
        Debug.get().info("PreloadPod finished for clip " +clipIndex+ " and returning "+returnVal);
        return returnVal;
    }

    @Override
    public void prepareAds(Playlist playlist) {
        // The call is forwarded before it is logged, so an exception thrown by the inner
        // implementation leaves no log entry and no stored playlist.
        injectedImplementation.prepareAds(playlist);
        log.add("prepareAds");

        prepareAdsPlaylists.add(playlist);
    }

    @Override
    public boolean isAdClip(Clip clip) {
        return injectedImplementation.isAdClip(clip);
    }

    @Override
    public boolean hasPlaybackView() {
        return injectedImplementation.hasPlaybackView();
    }

    @Override
    public String getId() {
        return getClass().getName();
    }

    @Override
    public AdMediaPlayerControl asAdMediaPlayerControl() {
        return injectedImplementation.asAdMediaPlayerControl();
    }

    @Override
    public MediaController.MediaPlayerControl asMediaPlayerControl() {
        return injectedImplementation.asMediaPlayerControl();
    }

    @Override
    public void setParentView(FrameLayout frameLayout) {

    }

    /**
     * Returns a snapshot array, so later calls do not change an array already returned.
     */
    public String[] getLog() {
        return this.log.toArray(new String[this.log.size()]);
    }

    public List<Playlist> getPrepareAdsPlaylists() {
        // Returns the live list, not a copy.
        return prepareAdsPlaylists;
    }

    /**
     * Fires ON_AD_POD_START to the wrapper's listeners only; the inner implementation is not
     * involved.
     */
    public void fireOnAdPodStart(AdInfo adInfo) {
        this.adPlaybackStateHasValueChangeHandlers.fireEvent(new ValueChangeEvent<>(
                new AdPlaybackState(
                        null,
                        new Playlist(),
                        AdPlaybackState.State.ON_AD_POD_START)));
    }

    /**
     * Fires ON_AD_POD_END to the wrapper's listeners only; the inner implementation is not
     * involved.
     */
    public void fireOnAdPodEnd(AdInfo adInfo) {
        this.adPlaybackStateHasValueChangeHandlers.fireEvent(new ValueChangeEvent<>(
                new AdPlaybackState(
                        null,
                        new Playlist(),
                        AdPlaybackState.State.ON_AD_POD_END)));
    }

    public void resetLog() {
        this.log.clear();
    }

    public void setInjectedImplementation(AdvertiserImplementation injectedImplementation) {
        // The field is replaced before the old handlers are removed. Removing them stops the
        // previous inner implementation's events from still being relayed.
        this.injectedImplementation = injectedImplementation;
        while ( !this.injectedImplementationHandlers.isEmpty() ) {
            this.injectedImplementationHandlers.remove(0).removeHandler();
        }
        // Re-fires each playback state event through the wrapper's own handlers, so listeners see
        // one source no matter which inner implementation is set.
        this.injectedImplementationHandlers.add(injectedImplementation.addEventListener(new ValueChangeHandler<AdPlaybackState>() {
            @Override
            public void onValueChange(ValueChangeEvent<AdPlaybackState> adPlaybackStateValueChangeEvent) {
                AdvertiserImplementationTestImpl.this.adPlaybackStateHasValueChangeHandlers.fireEvent(adPlaybackStateValueChangeEvent);
            }
        }));
        // Relays error events in the same way.
        this.injectedImplementationHandlers.add(injectedImplementation.addErrorListener(new ValueChangeHandler<AdErrorException>() {
            @Override
            public void onValueChange(ValueChangeEvent<AdErrorException> adErrorExceptionValueChangeEvent) {
                AdvertiserImplementationTestImpl.this.adErrorExceptionHasValueChangeHandlers.fireEvent(adErrorExceptionValueChangeEvent);
            }
        }));
    }

    /**
     * Stays null until setWaitForPluginEvents is called. Once set, it can be changed but never
     * cleared back to null.
     */
    private Boolean waitForPluginEvents = null;

    public boolean isWaitForPluginEvents() {
        // null means no override was set
        return Boolean.TRUE.equals(waitForPluginEvents);
    }

    public void setWaitForPluginEvents(boolean waitForPluginEvents) {
        this.waitForPluginEvents = waitForPluginEvents;
    }

    @Override
    public Lifecycle getLifecycle() {
        return new Lifecycle() {

            @Override
            public void destroy() {
                // Looks up the inner implementation when destroy() runs, so it reaches the one set
                // at that time.
                AdvertiserImplementationTestImpl.this.injectedImplementation.getLifecycle().destroy();
            }
        };
    }
}
