/*
 * Turns ad endings, chapter changes and content completion into MediaEndEvent notifications. The
 * constructor subscribes to release state, every advertiser implementation, chapter changes and
 * player state, and keeps each registration so the lifecycle's destroy can detach them. The
 * release-state listener records the current playlist. The chapter listener reads that playlist to
 * remember the clip of the chapter just entered. Each event goes first to the customer event bus
 * and then to the local value-change handlers, which the media-playing dispatcher subscribes to.
 */
package com.calbeto.adk.player.event.impl.core;

import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.adk.player.event.api.data.MediaEndEvent;
import com.calbeto.adk.player.event.dispatcher.api.MediaEndEventDispatcher;
import com.calbeto.event.HandlerRegistration;
import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.event.HasValueChangeHandlersTrait;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.ads.api.AdPlaybackState;
import com.calbeto.pdk.ads.api.AdvertiserImplementationShared;
import com.calbeto.pdk.ads.api.HasAdvertiserImplementations;
import com.calbeto.pdk.chapters.api.ContentMonitor;
import com.calbeto.pdk.chapters.api.data.ChapterChange;
import com.calbeto.pdk.eventbus.api.CanFireEvents;
import com.calbeto.pdk.smil.api.shared.data.Clip;
import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.pdk.state.api.PlayerState;
import com.calbeto.pdk.state.api.PlayerStateStatus;
import com.calbeto.pdk.state.api.ReleaseState;
import com.calbeto.pdk.state.api.ReleaseStateStatus;
import com.calbeto.util.log.debug.Debug;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

public class MediaEndEventDispatcherDefaultImpl implements MediaEndEventDispatcher {
    private final CanFireEvents canFireCustomerEvents;
    private final BaseClipToClipCopier baseClipToClipCopier;
    /**
     * Clip of the chapter most recently entered. It is null until the first chapter change, or
     * after a lookup fails. The next qualifying chapter change reports it as ended.
     */
    private       Clip                 lastClip;
    /**
     * Written only by the release-state listener and read by the chapter listener, so a chapter
     * change that arrives before any release state stores a null lastClip.
     */
    private       Playlist             currentPlaylist;
    private final HasValueChangeHandlers<MediaEndEvent> mediaEndEventValueChangeHandler;
    /**
     * One registration per advertiser implementation, filled by the constructor loop and emptied
     * by destroy.
     */
    private final Set<HandlerRegistration> advertiserHandlerRegistrations = new HashSet<HandlerRegistration>();
    private final HandlerRegistration chapterMonitorHandlerRegistration;
    private final HandlerRegistration playerStateStatusHandlerRegistration;
    private final HandlerRegistration releaseStateStatusHandlerRegistration;
    /**
     * Lifecycle is a separate inner object rather than this class, so destroy is reached only
     * through getLifecycle.
     */
    private final Lifecycle lifecycle = new MediaEndEventLifecycle();

    @Inject
    public MediaEndEventDispatcherDefaultImpl(final ContentMonitor chapterMonitor,
                                              @Named("CanFireCustomerEvents") final CanFireEvents canFireCustomerEvents,
                                              final HasAdvertiserImplementations hasAdvertiserImplementations,
                                              final PlayerState playerState,
                                              final ReleaseState releaseState) {
        this.baseClipToClipCopier = new BaseClipToClipCopier();
        this.mediaEndEventValueChangeHandler = new HasValueChangeHandlersTrait<MediaEndEvent>();
        this.canFireCustomerEvents = canFireCustomerEvents;
        // Replaces the remembered playlist with whatever playlist each release-state status
        // carries, null included.
        releaseStateStatusHandlerRegistration = releaseState.getReleaseStateStatusHandler().addValueChangeHandler(new ValueChangeHandler<ReleaseStateStatus>() {
            public void onValueChange(ValueChangeEvent<ReleaseStateStatus> releaseStateStatusValueChangeEvent) {
                MediaEndEventDispatcherDefaultImpl.this.currentPlaylist = releaseStateStatusValueChangeEvent.getValue().getPlaylist();
            }
        });

        // Every advertiser implementation gets its own listener; an empty collection leaves the
        // set empty, and no ad media-end events are fired.
        for(AdvertiserImplementationShared advertiserImplementationShared: hasAdvertiserImplementations.getAdvertiserImplementations()) {
            advertiserHandlerRegistrations.add(advertiserImplementationShared.addEventListener(new ValueChangeHandler<AdPlaybackState>() {
                public void onValueChange(ValueChangeEvent<AdPlaybackState> adPlaybackStateValueChangeEvent) {
                    AdPlaybackState adPlaybackState = adPlaybackStateValueChangeEvent.getValue();
                    // A single ad ending and a whole pod ending both fire, so an advertiser that
                    // reports both produces two events.
                    if (adPlaybackState.getState() == AdPlaybackState.State.ON_AD_END || adPlaybackState.getState() == AdPlaybackState.State.ON_AD_POD_END) {
                        Debug.get().log("MediaEndEventDispatcherDefaultImpl, firing mediaend for ad");
                        // The event carries the ad clip from the playback state, not the content
                        // clip.
                        MediaEndEvent mediaEndEvent = new MediaEndEvent(adPlaybackStateValueChangeEvent.getValue().getClip());
                        // The customer bus is notified first, then local subscribers, and both
                        // receive the same event object.
                        canFireCustomerEvents.fireEvent(mediaEndEvent);
                        mediaEndEventValueChangeHandler.fireEvent(new ValueChangeEvent<MediaEndEvent>(mediaEndEvent));
                    }
                }
            }));
        }

        // A chapter change announces the end of the previous chapter's clip, so media end lags one
        // chapter behind the chapter change.
        chapterMonitorHandlerRegistration = chapterMonitor.getSeekHandler().addValueChangeHandler(new ValueChangeHandler<ChapterChange>() {
            public void onValueChange(ValueChangeEvent<ChapterChange> chapterChangeValueChangeEvent) {
                Debug.get().log("MediaEndEventDispatcherDefaultImpl, received chapter change event");
                ChapterChange chapterChange = chapterChangeValueChangeEvent.getValue();
                // The first chapter change after construction, or after a failed lookup, has no
                // previous clip and fires nothing.
                if (lastClip == null) {
                    // Ignore
                }
                else if (chapterChange.getContent().getStartTime() > 0) {
                    // Reached only when the new chapter starts after time zero; a chapter starting
                    // at 0 updates lastClip without firing. Example: lastClip is clip 2 and the
                    // change reports start 30000 with smil index 4, so media end fires for clip 2
                    // and lastClip becomes clip 4.
                    Debug.get().log("MediaEndEventDispatcherDefaultImpl, firing mediaend for content");
                    MediaEndEvent mediaEndEvent = new MediaEndEvent(lastClip);
                    canFireCustomerEvents.fireEvent(mediaEndEvent);
                    mediaEndEventValueChangeHandler.fireEvent(new ValueChangeEvent<MediaEndEvent>(mediaEndEvent));
                }
                // Runs whether or not an event fired, so lastClip follows the newest chapter.
                int smilIndex = chapterChangeValueChangeEvent.getValue().getContent().getSmilIndex();
                // Uses the playlist from release state; a null playlist or an out-of-range index
                // stores null.
                lastClip = baseClipToClipCopier.asClip(MediaEndEventDispatcherDefaultImpl.this.currentPlaylist, smilIndex);
            }
        });
        // Completion uses the playlist and clip index carried by the player-state status, not the
        // remembered playlist or lastClip.
        playerStateStatusHandlerRegistration = playerState.getPlayerStateStatusHandler().addValueChangeHandler(new ValueChangeHandler<PlayerStateStatus>() {
            public void onValueChange(ValueChangeEvent<PlayerStateStatus> playerStateStatusValueChangeEvent) {
                Playlist playlist = playerStateStatusValueChangeEvent.getValue().getPlaylist();
                int clipIndex = playerStateStatusValueChangeEvent.getValue().getClipIndex();
                Clip         clip     = baseClipToClipCopier.asClip(playlist, clipIndex);
                switch (playerStateStatusValueChangeEvent.getValue().getState()) {
                    case CONTENT_PLAYBACK_COMPLETE:
                        Debug.get().log("MediaEndEventDispatcherDefaultImpl, firing mediaend for content");
                        // The clip may be null when the lookup fails; the completion event is
                        // still fired, carrying null.
                        MediaEndEvent mediaEndEvent = new MediaEndEvent(clip);
                        canFireCustomerEvents.fireEvent(mediaEndEvent);
                        mediaEndEventValueChangeHandler.fireEvent(new ValueChangeEvent<MediaEndEvent>(mediaEndEvent));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    /**
     * Local subscribers hear every media end after the customer bus does.
     */
    @Override
    public HasValueChangeHandlers<MediaEndEvent> getMediaEndEventValueChangeHandler() {
        return mediaEndEventValueChangeHandler;
    }

    private class MediaEndEventLifecycle implements Lifecycle {
        @Override
        public void destroy() {
            // Each entry is removed from the set through the iterator before its handler is
            // detached, so the set ends empty.
            Iterator<HandlerRegistration> handlerRegistrationIterator = advertiserHandlerRegistrations.iterator();
            while(handlerRegistrationIterator.hasNext()) {
                HandlerRegistration handlerRegistration = handlerRegistrationIterator.next();
                handlerRegistrationIterator.remove();
                handlerRegistration.removeHandler();
            }
            // The three single registrations are detached after the advertiser ones.
            chapterMonitorHandlerRegistration.removeHandler();
            playerStateStatusHandlerRegistration.removeHandler();
            releaseStateStatusHandlerRegistration.removeHandler();
        }
    }
}
