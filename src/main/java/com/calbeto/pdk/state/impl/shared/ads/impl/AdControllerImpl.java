package com.calbeto.pdk.state.impl.shared.ads.impl;

import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.event.HasValueChangeHandlersTrait;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.ads.api.AdErrorException;
import com.calbeto.pdk.ads.api.AdPlaybackState;
import com.calbeto.pdk.ads.api.AdvertiserImplementationShared;
import com.calbeto.pdk.ads.api.HasAdvertiserImplementations;
import com.calbeto.pdk.smil.api.shared.data.BaseClip;
import com.calbeto.pdk.smil.api.shared.data.Clip;
import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.pdk.state.api.MediaPlayerControlProxy;
import com.calbeto.pdk.state.api.event.AdGroupFinish;
import com.calbeto.pdk.state.impl.shared.ads.AdController;
import com.calbeto.pdk.state.impl.shared.ads.AdPlaybackControl;
import com.calbeto.util.log.debug.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

/**
 * Groups a playlist's ad clips into pods and plays each pod through the advertiser that accepts
 * its first clip. A pod stands before the content clip that follows it, or at the end of the
 * playlist (postroll). AdGroupFinish fires once per pod: when the advertiser ends the pod or
 * reports an error, or at once when no advertiser takes it.
 */
public class AdControllerImpl implements AdController {

    /**
     * Runs work on the thread that may start ad playback.
     */
    public interface AsyncRunner {
        void run(AsyncRunnable asyncRunnable);

        interface AsyncRunnable {
            void run();
        }
    }

    private final Collection<AdvertiserImplementationShared> advertiserImplementations;
    private final MediaPlayerControlProxy mediaPlayerControlProxy;
    private final AdPlaybackControl adPlaybackControl;
    private final AsyncRunner asyncRunner;
    private final HasValueChangeHandlers<AdGroupFinish> adGroupFinishHandler = new HasValueChangeHandlersTrait<AdGroupFinish>();
    private boolean listening;

    /**
     * Unplayed pods keyed by the smil index of the content clip they stand before; a pod is
     * removed when it starts playing.
     */
    private final Map<Integer, List<Clip>> pods = new ConcurrentHashMap<Integer, List<Clip>>();
    private volatile List<Clip> postrollPod;
    /**
     * The advertiser playing the current pod; null when no pod is playing.
     */
    private final AtomicReference<AdvertiserImplementationShared> podAdvertiser = new AtomicReference<AdvertiserImplementationShared>();

    @Inject
    public AdControllerImpl(final HasAdvertiserImplementations hasAdvertiserImplementations,
                            final MediaPlayerControlProxy mediaPlayerControlProxy,
                            final AdPlaybackControl adPlaybackControl,
                            final AsyncRunner asyncRunner) {
        this.advertiserImplementations = hasAdvertiserImplementations.getAdvertiserImplementations();
        this.mediaPlayerControlProxy = mediaPlayerControlProxy;
        this.adPlaybackControl = adPlaybackControl;
        this.asyncRunner = asyncRunner;
    }

    /**
     * Listens to the advertisers from the first play on: by then the event dispatchers listen
     * already, so they hear a pod's end before the content after it starts.
     */
    private void listenToAdvertisers() {
        for (final AdvertiserImplementationShared advertiserImplementation : advertiserImplementations) {
            advertiserImplementation.addEventListener(new ValueChangeHandler<AdPlaybackState>() {
                @Override
                public void onValueChange(final ValueChangeEvent<AdPlaybackState> event) {
                    if (event.getValue().getState() == AdPlaybackState.State.ON_AD_POD_END) {
                        finishPod(advertiserImplementation);
                    }
                }
            });
            advertiserImplementation.addErrorListener(new ValueChangeHandler<AdErrorException>() {
                @Override
                public void onValueChange(final ValueChangeEvent<AdErrorException> event) {
                    Debug.get().warn("AdControllerImpl, advertiser " + advertiserImplementation.getId() + " reported " + event.getValue());
                    finishPod(advertiserImplementation);
                }
            });
        }
    }

    @Override
    public void onPlay(final Playlist playlist) {
        if (!listening) {
            listening = true;
            listenToAdvertisers();
        }
        pods.clear();
        postrollPod = null;
        podAdvertiser.set(null);

        for (AdvertiserImplementationShared advertiserImplementation : advertiserImplementations) {
            advertiserImplementation.prepareAds(playlist);
        }

        List<Clip> pod = new ArrayList<Clip>();
        List<BaseClip> baseClips = playlist.getBaseClips();
        for (int i = 0; i < baseClips.size(); i++) {
            if (baseClips.get(i).isAd()) {
                pod.add(playlist.getClip(i, false));
            } else if (!pod.isEmpty()) {
                pods.put(i, pod);
                pod = new ArrayList<Clip>();
            }
        }
        if (!pod.isEmpty()) {
            postrollPod = pod;
        }
        Debug.get().log("AdControllerImpl, onPlay found pods before " + pods.keySet() + (postrollPod != null ? " and a postroll" : ""));
    }

    @Override
    public boolean hasAds(final int smilIndex) {
        return pods.containsKey(smilIndex);
    }

    @Override
    public void onChapterChange(final int smilIndex) {
        playPod(pods.remove(smilIndex));
    }

    @Override
    public void onFinish() {
        final List<Clip> pod = postrollPod;
        postrollPod = null;
        playPod(pod);
    }

    @Override
    public HasValueChangeHandlers<AdGroupFinish> getAdGroupFinishHandler() {
        return adGroupFinishHandler;
    }

    private void playPod(final List<Clip> pod) {
        final AdvertiserImplementationShared advertiserImplementation = (pod == null) ? null : findAdvertiser(pod.get(0));
        if (advertiserImplementation == null) {
            Debug.get().log("AdControllerImpl, no pod or no advertiser for it, finishing the ad group");
            adGroupFinishHandler.fireEvent(new ValueChangeEvent<AdGroupFinish>(new AdGroupFinish()));
            return;
        }

        podAdvertiser.set(advertiserImplementation);
        if (!advertiserImplementation.preloadPod(pod.get(0))) {
            Debug.get().log("AdControllerImpl, advertiser " + advertiserImplementation.getId() + " did not preload the pod");
            finishPod(advertiserImplementation);
            return;
        }

        final String id = advertiserImplementation.getId();
        mediaPlayerControlProxy.setAdMediaControllerId(id);
        mediaPlayerControlProxy.switchPlayerType(MediaPlayerControlProxy.PlayerType.AD);
        adPlaybackControl.setAdMediaControllerId(id);
        asyncRunner.run(new AsyncRunner.AsyncRunnable() {
            @Override
            public void run() {
                adPlaybackControl.start();
            }
        });
    }

    private AdvertiserImplementationShared findAdvertiser(final Clip clip) {
        for (AdvertiserImplementationShared advertiserImplementation : advertiserImplementations) {
            if (advertiserImplementation.isAdClip(clip)) {
                return advertiserImplementation;
            }
        }
        return null;
    }

    /**
     * Ends the current pod if this advertiser plays it; later events of the same pod are ignored.
     */
    private void finishPod(final AdvertiserImplementationShared advertiserImplementation) {
        if (podAdvertiser.compareAndSet(advertiserImplementation, null)) {
            Debug.get().log("AdControllerImpl, pod of " + advertiserImplementation.getId() + " finished");
            adGroupFinishHandler.fireEvent(new ValueChangeEvent<AdGroupFinish>(new AdGroupFinish()));
        }
    }
}
