/*
 * Builds the advertiser list the player uses by wrapping each advertiser from the container in a
 * decorator. The decorator forwards plain calls such as preloadPod, prepareAds, isAdClip and getId
 * directly on the caller's thread. Event and error callbacks from the advertiser are instead
 * re-posted to the player thread's executor, so customer listeners run on the player thread
 * whatever thread the advertiser fires from. A shut-down player thread or a listener that throws
 * is reported to the exception listener and does not reach the advertiser.
 */
package com.calbeto.adk.player.di;

import com.calbeto.adk.player.thread.api.HasPlayerThread;
import com.calbeto.event.HandlerRegistration;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.ads.api.AdErrorException;
import com.calbeto.pdk.ads.api.AdPlaybackState;
import com.calbeto.pdk.ads.api.AdvertiserImplementation;
import com.calbeto.pdk.ads.api.AdvertiserImplementationShared;
import com.calbeto.pdk.ads.api.HasAdvertiserImplementations;
import com.calbeto.pdk.error.api.HasPlayerExceptionListener;
import com.calbeto.pdk.error.api.PlayerException;
import com.calbeto.pdk.smil.api.shared.data.Clip;
import com.calbeto.pdk.smil.api.shared.data.Playlist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Provider;

public class HasAdvertiserImplementationsProvider implements Provider<HasAdvertiserImplementations> {
    private final AdvertiserImplementationsContainer advertiserImplementationsContainer;
    private final HasPlayerThread hasPlayerThread;
    private final HasPlayerExceptionListener hasPlayerExceptionListener;

    @Inject
    public HasAdvertiserImplementationsProvider(AdvertiserImplementationsContainer advertiserImplementationsContainer, HasPlayerThread hasPlayerThread, HasPlayerExceptionListener hasPlayerExceptionListener) {
        this.advertiserImplementationsContainer = advertiserImplementationsContainer;
        this.hasPlayerThread = hasPlayerThread;
        this.hasPlayerExceptionListener = hasPlayerExceptionListener;
    }

    /**
     * Each call builds fresh decorators from what the container returns at that moment; the list
     * is not refreshed afterwards.
     */
    @Override
    public HasAdvertiserImplementations get() {
        return new HasAdvertiserImplementationsImpl(advertiserImplementationsContainer.getAdvertiserImplementations(), hasPlayerThread, hasPlayerExceptionListener);
    }

// private

    private static class HasAdvertiserImplementationsImpl implements HasAdvertiserImplementations {
        private final Collection<AdvertiserImplementationShared> advertiserImplementationsShared;
        private final HasPlayerThread hasPlayerThread;
        private final HasPlayerExceptionListener hasPlayerExceptionListener;

        /**
         * A null collection yields an empty list rather than a failure, and each advertiser is
         * wrapped once, in the order the collection iterates.
         */
        private HasAdvertiserImplementationsImpl(Collection<AdvertiserImplementation> advertiserImplementations, HasPlayerThread hasPlayerThread, HasPlayerExceptionListener hasPlayerExceptionListener) {
            this.advertiserImplementationsShared = new ArrayList<AdvertiserImplementationShared>();
            this.hasPlayerThread = hasPlayerThread;
            this.hasPlayerExceptionListener = hasPlayerExceptionListener;

            if (advertiserImplementations != null) {
                for (AdvertiserImplementation advertiserImplementation : advertiserImplementations) {
                    // Each advertiser gets its own decorator, but all of them share one player
                    // thread and one exception listener.
                    advertiserImplementationsShared.add(new AdvertiserImplementationSharedOnPlayerThread(advertiserImplementation, this.hasPlayerThread, this.hasPlayerExceptionListener));
                }
            }
        }

        @Override
        public Collection<AdvertiserImplementationShared> getAdvertiserImplementations() {
            // The internal list itself is returned, not a copy.
            return advertiserImplementationsShared;
        }
    }

    private static class AdvertiserImplementationSharedOnPlayerThread implements AdvertiserImplementationShared {
        /**
         * The wrapped advertiser; every call that does not involve a listener goes to it directly,
         * on whatever thread calls the decorator.
         */
        private final AdvertiserImplementationShared advertiserImplementation;
        private final HasPlayerThread hasPlayerThread;
        private final HasPlayerExceptionListener hasPlayerExceptionListener;

        private AdvertiserImplementationSharedOnPlayerThread(AdvertiserImplementationShared advertiserImplementation, HasPlayerThread hasPlayerThread, HasPlayerExceptionListener hasPlayerExceptionListener) {
            this.advertiserImplementation = advertiserImplementation;
            this.hasPlayerThread = hasPlayerThread;
            this.hasPlayerExceptionListener = hasPlayerExceptionListener;
        }

        @Override
        public boolean preloadPod(Clip preloadClip) {
            // Runs on the caller's thread and returns the advertiser's answer directly, unlike the
            // two listener methods.
            return advertiserImplementation.preloadPod(preloadClip);
        }

        @Override
        public void prepareAds(Playlist playlist) {
            advertiserImplementation.prepareAds(playlist);
        }

        @Override
        public HandlerRegistration addEventListener(final ValueChangeHandler<AdPlaybackState> eventListener) {
            // The advertiser receives a wrapping handler, not eventListener itself, and its
            // registration is returned unchanged, so removing the registration detaches the
            // wrapper. Events already queued on the player thread still reach eventListener after
            // that.
            return advertiserImplementation.addEventListener(new ValueChangeHandler<AdPlaybackState>() {
                @Override
                public void onValueChange(final ValueChangeEvent<AdPlaybackState> event) {
                    // When the player thread is shut down, the event is dropped and a
                    // PlayerException is reported in its place.
                    if (hasPlayerThread.getPlayerThread().asExecutorService().isShutdown() || hasPlayerThread.getPlayerThread().asExecutorService().isTerminated()) {
                        hasPlayerExceptionListener.fireEvent(new ValueChangeEvent<>(new PlayerException("failed to fire advertiser event because player thread is shut down", 0, 0)));
                        return;
                    }

                    // The listener runs later on the player thread, and the advertiser's thread
                    // does not wait for it. An exception the listener throws is reported to the
                    // exception listener, since the returned Future is not kept.
                    hasPlayerThread.getPlayerThread().asExecutorService().submit(
                        new Callable<Object>() {
                            @Override
                            public Object call() throws Exception {
                                try {
                                    eventListener.onValueChange(event);
                                } catch (RuntimeException e) {
                                    hasPlayerExceptionListener.fireEvent(new ValueChangeEvent<>(new PlayerException("advertiser event listener failed", e, 0, 0)));
                                }
                                return null;
                            }
                        }
                    );
                }
            });
        }

        @Override
        public HandlerRegistration addErrorListener(final ValueChangeHandler<AdErrorException> errorListener) {
            // Mirrors addEventListener for errors: after the same shutdown check, the advertiser's
            // error reaches errorListener later on the player thread, and a RuntimeException from
            // the listener is reported rather than left in the dropped Future.
            return advertiserImplementation.addErrorListener(new ValueChangeHandler<AdErrorException>() {
                @Override
                public void onValueChange(final ValueChangeEvent<AdErrorException> event) {
                    if (hasPlayerThread.getPlayerThread().asExecutorService().isShutdown() || hasPlayerThread.getPlayerThread().asExecutorService().isTerminated()) {
                        hasPlayerExceptionListener.fireEvent(new ValueChangeEvent<>(new PlayerException("failed to fire advertiser error because player thread is shut down", 0, 0)));
                        return;
                    }

                    hasPlayerThread.getPlayerThread().asExecutorService().submit(
                            new Callable<Object>() {
                                @Override
                                public Object call() throws Exception {
                                    try {
                                        errorListener.onValueChange(event);
                                    } catch (RuntimeException e) {
                                        hasPlayerExceptionListener.fireEvent(new ValueChangeEvent<>(new PlayerException("advertiser error listener failed", e, 0, 0)));
                                    }
                                    return null;
                                }
                            }
                    );
                }
            });
        }

        @Override
        public boolean isAdClip(Clip clip) {
            return advertiserImplementation.isAdClip(clip);
        }

        @Override
        public boolean hasPlaybackView() {
            // Forwarded as is; the decorator adds no view of its own.
            return advertiserImplementation.hasPlaybackView();
        }

        @Override
        public String getId() {
            // The id is the wrapped advertiser's, so a decorator can be matched to the advertiser
            // it wraps.
            return advertiserImplementation.getId();
        }
    }
}
