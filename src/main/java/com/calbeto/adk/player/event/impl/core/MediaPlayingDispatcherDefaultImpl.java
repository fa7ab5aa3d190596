/*
 * Tracks whether content or an ad is playing, paused or idle. On each media-playing timer tick it
 * emits a MediaPlayingEvent with timing details to the customer event bus. The constructor
 * subscribes to the media start and media end dispatchers, release state, the timer, playback
 * info, completion and error, every advertiser implementation and chapter changes, and keeps every
 * registration for destroy. Those handlers drive the State enum and two flags.
 * receivedMediaStartEvent gates emission until media start or resumed playback, and wasUnpaused
 * drops the first moved tick after a resume. The class serves as its own Lifecycle.
 */
package com.calbeto.adk.player.event.impl.core;

import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.adk.player.event.api.data.MediaEndEvent;
import com.calbeto.adk.player.event.api.data.MediaPlayingEvent;
import com.calbeto.adk.player.event.api.data.MediaStartEvent;
import com.calbeto.adk.player.event.dispatcher.api.MediaEndEventDispatcher;
import com.calbeto.adk.player.event.dispatcher.api.MediaPlayingDispatcher;
import com.calbeto.adk.player.event.dispatcher.api.MediaStartEventDispatcher;
import com.calbeto.adk.videokernel.impl.android.ntv.util.TimeInfoUtil;
import com.calbeto.event.HandlerRegistration;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.ads.api.AdPlaybackState;
import com.calbeto.pdk.ads.api.AdvertiserImplementationShared;
import com.calbeto.pdk.ads.api.HasAdvertiserImplementations;
import com.calbeto.pdk.chapters.api.ContentMonitor;
import com.calbeto.pdk.chapters.api.data.ChapterChange;
import com.calbeto.pdk.eventbus.api.CanFireEvents;
import com.calbeto.pdk.playback.api.HasPlaybackStatusHandler;
import com.calbeto.pdk.playback.api.data.PlaybackCompletion;
import com.calbeto.pdk.playback.api.data.PlaybackError;
import com.calbeto.pdk.playback.api.data.PlaybackInfo;
import com.calbeto.pdk.playback.api.metrics.HasPlaybackMetrics;
import com.calbeto.pdk.player.api.MediaPlayingTimer;
import com.calbeto.pdk.player.api.MediaPlayingTimerStatus;
import com.calbeto.pdk.smil.api.shared.data.Clip;
import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.pdk.smil.api.shared.data.TimeInfo;
import com.calbeto.pdk.state.api.ReleaseState;
import com.calbeto.pdk.state.api.ReleaseStateStatus;
import com.calbeto.util.log.debug.Debug;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

public class MediaPlayingDispatcherDefaultImpl implements MediaPlayingDispatcher, Lifecycle {
    private final CanFireEvents  canFireCustomerEvents;
    /**
     * Supplies the current position compared across ticks and feeds TimeInfoUtil.
     */
    private final HasPlaybackMetrics playerStatePlaybackMetrics;
    /**
     * Consulted for its isPlaying flag before timer-driven content events, and passed to
     * TimeInfoUtil.
     */
    private final HasPlaybackMetrics videoKernelPlaybackMetrics;
    private final List<HandlerRegistration> handlerRegistrations = new ArrayList<HandlerRegistration>();
    private final BaseClipToClipCopier baseClipToClipCopier = new BaseClipToClipCopier();
    /**
     * Starts at RESTING; completion or error return it there.
     */
    private State             state = State.RESTING;
    /**
     * -1 means no position seen yet; ticks compare against it, so an unchanged position emits
     * nothing.
     */
    private int lastPlayerStateCurrentPosition = -1;
    private Playlist          currentPlaylist;
    /**
     * Playlist from the latest ad or pod start; it is kept after the ad ends and handed to
     * TimeInfoUtil.
     */
    private Playlist          currentAdPlaylist;
    /**
     * Clip of the chapter last entered, looked up in currentPlaylist.
     */
    private Clip              currentContentClip = null;
    // While waiting for media start, we will ignore mediaplaying events.
    private boolean receivedMediaStartEvent = false;
    /**
     * Set when playback info reports PLAYING from a non-playing state; the next tick with a new
     * position clears it without emitting.
     */
    private boolean wasUnpaused = false;
    private final MediaStartEventDispatcher mediaStartEventDispatcher;

    @Inject
    public MediaPlayingDispatcherDefaultImpl(@Named("CanFireCustomerEvents") final CanFireEvents canFireCustomerEvents,
                                             final MediaPlayingTimer mediaPlayingTimer,
                                             final HasPlaybackStatusHandler hasPlaybackStatusHandler,
                                             final @Named("playerStatePlaybackMetrics") HasPlaybackMetrics playerStatePlaybackMetrics,
                                             final @Named("videoKernelPlaybackMetrics") HasPlaybackMetrics videoKernelPlaybackMetrics,
                                             final HasAdvertiserImplementations hasAdvertiserImplementations,
                                             final ReleaseState releaseState,
                                             final ContentMonitor chapterMonitor,
                                             final MediaStartEventDispatcher mediaStartEventDispatcher,
                                             final MediaEndEventDispatcher mediaEndEventDispatcher) {
        this.canFireCustomerEvents = canFireCustomerEvents;
        this.playerStatePlaybackMetrics = playerStatePlaybackMetrics;
        this.videoKernelPlaybackMetrics = videoKernelPlaybackMetrics;
        this.mediaStartEventDispatcher = mediaStartEventDispatcher;
        handlerRegistrations.add(mediaStartEventDispatcher.getMediaStartEventValueChangeHandler().addValueChangeHandler(new ValueChangeHandler<MediaStartEvent>() {
            @Override
            public void onValueChange(ValueChangeEvent<MediaStartEvent> event) {
                mediaStartEventHandler(event.getValue());
            }
        }));
        // The media-end dispatcher calls its local handlers after the customer bus, so the gate
        // closes only after each content or ad end has been announced.
        handlerRegistrations.add(mediaEndEventDispatcher.getMediaEndEventValueChangeHandler().addValueChangeHandler(new ValueChangeHandler<MediaEndEvent>() {
            @Override
            public void onValueChange(ValueChangeEvent<MediaEndEvent> event) {
                mediaEndEventHandler(event.getValue());
            }
        }));
        handlerRegistrations.add(releaseState.getReleaseStateStatusHandler().addValueChangeHandler(new ValueChangeHandler<ReleaseStateStatus>() {
            public void onValueChange(ValueChangeEvent<ReleaseStateStatus> event) {
                currentPlaylist = event.getValue().getPlaylist();
            }
        }));
        // The timer status value is not read; each change counts as a tick.
        handlerRegistrations.add(mediaPlayingTimer.getStatusChangeHandler().addValueChangeHandler(new ValueChangeHandler<MediaPlayingTimerStatus>() {
            public void onValueChange(ValueChangeEvent<MediaPlayingTimerStatus> event) {
                timerStatusChangeHandler();
            }
        }));
        handlerRegistrations.add(hasPlaybackStatusHandler.getOnInfoHandler().addValueChangeHandler(new ValueChangeHandler<PlaybackInfo>() {
            public void onValueChange(ValueChangeEvent<PlaybackInfo> event) {
                playbackInfoStatusChangeHandler(event.getValue());
            }
        }));
        // Completion and error both return to RESTING without touching either flag, so the gate
        // stays as it was.
        handlerRegistrations.add(hasPlaybackStatusHandler.getOnCompletionHandler().addValueChangeHandler(new ValueChangeHandler<PlaybackCompletion>() {
            public void onValueChange(ValueChangeEvent<PlaybackCompletion> event) {
                state = State.RESTING;
                Debug.get().log("MediaPlayingDispatcherDefaultImpl, changing state: " + state);
            }
        }));
        handlerRegistrations.add(hasPlaybackStatusHandler.getOnErrorHandler().addValueChangeHandler(new ValueChangeHandler<PlaybackError>() {
            public void onValueChange(ValueChangeEvent<PlaybackError> event) {
                state = State.RESTING;
                Debug.get().log("MediaPlayingDispatcherDefaultImpl, changing state: " + state);
            }
        }));

        // Start and end signals from each advertiser drive the PLAYING_AD transitions.
        for (AdvertiserImplementationShared advertiserImplementationShared : hasAdvertiserImplementations.getAdvertiserImplementations()) {
            handlerRegistrations.add(advertiserImplementationShared.addEventListener(new ValueChangeHandler<AdPlaybackState>() {
                public void onValueChange(ValueChangeEvent<AdPlaybackState> event) {
                    advertiserPlaybackStateStatusChangeHandler(event.getValue());
                }
            }));
        }
        handlerRegistrations.add(chapterMonitor.getSeekHandler().addValueChangeHandler(new ValueChangeHandler<ChapterChange>() {
            public void onValueChange(ValueChangeEvent<ChapterChange> event) {
                chapterMonitorStatusChangeHandler(event.getValue());
            }
        }));
    }

    private void mediaEndEventHandler(MediaEndEvent mediaEndEvent) {
        Debug.get().log("MediaPlayingDispatcherDefaultImpl, resetting gate from mediaend event");
        // Closes the gate; timer ticks emit nothing until a media start or a PLAYING info reopens
        // it.
        receivedMediaStartEvent = false;
    }

    private void mediaStartEventHandler(MediaStartEvent mediaStartEvent) {
        Debug.get().log("MediaPlayingDispatcherDefaultImpl, received mediastart event in state " + state);
        // A media start while paused is ignored, leaving the gate and last position unchanged, so
        // no event is emitted for it.
        if (state == State.PAUSING_CONTENT || state == State.PLAYING_CONTENT_STARTED_WHILE_PAUSED) {
            // Ignore
        } else {
            Debug.get().log("MediaPlayingDispatcherDefaultImpl, firing mediaplaying event from mediastart event");
            receivedMediaStartEvent = true;
            // Emits at once without the paused check, then records the position so a tick at the
            // same position is skipped. Example: start at 0, a tick at 0 emits nothing, a tick at
            // 250 emits.
            int playerStateCurrentPosition = playerStatePlaybackMetrics.getPlaybackMetrics().getCurrentPosition();
            fireMediaPlayingEvent(playerStateCurrentPosition, false);
            lastPlayerStateCurrentPosition = playerStateCurrentPosition;
        }
    }

    private void chapterMonitorStatusChangeHandler(ChapterChange chapterChange) {
        int smilIndex = chapterChange.getContent().getSmilIndex();
        // A null playlist or out-of-range index leaves currentContentClip null.
        currentContentClip = baseClipToClipCopier.asClip(currentPlaylist, smilIndex);
        // A chapter change while paused remembers that playback is still paused.
        state = state == State.PAUSING_CONTENT?State.PLAYING_CONTENT_STARTED_WHILE_PAUSED :State.PLAYING_CONTENT_STARTED;
        // Any state other than PAUSING_CONTENT, PLAYING_AD included, moves to
        // PLAYING_CONTENT_STARTED, where ticks emit nothing until playback info reports PLAYING.
        Debug.get().log("MediaPlayingDispatcherDefaultImpl, changing state: " + state);
    }

    // Transitions
    // =============
    private void advertiserPlaybackStateStatusChangeHandler(AdPlaybackState adPlaybackState) {
        Debug.get().log("MediaPlayingDispatcherDefaultImpl, received ad plugin event " + adPlaybackState.getState() + " in state " + state);
        // Any non-ad state enters PLAYING_AD on an ad or pod start and records the ad playlist;
        // other ad signals in those states are ignored.
        switch (state) {
            case RESTING:
            case PLAYING_CONTENT_STARTED:
            case PLAYING_CONTENT:
            case PAUSING_CONTENT:
            case PLAYING_CONTENT_STARTED_WHILE_PAUSED:
                switch (adPlaybackState.getState()) {
                    case ON_AD_START:
                    case ON_AD_POD_START:
                        currentAdPlaylist = adPlaybackState.getPlaylist();
                        state = State.PLAYING_AD;
                        Debug.get().log("MediaPlayingDispatcherDefaultImpl, changing state: " + state);
                        break;
                    default:
                        break;
                }
                break;
            case PLAYING_AD:
                // Only an ad or pod end leaves PLAYING_AD, and it goes to PLAYING_CONTENT_STARTED
                // rather than PLAYING_CONTENT, so ticks emit nothing until playback info reports
                // PLAYING.
                switch (adPlaybackState.getState()) {
                    case ON_AD_END:
                    case ON_AD_POD_END:
                        state = State.PLAYING_CONTENT_STARTED;
                        Debug.get().log("MediaPlayingDispatcherDefaultImpl, changing state: " + state);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }


    private void playbackInfoStatusChangeHandler(PlaybackInfo playbackInfo) {
        Debug.get().log("MediaPlayingDispatcherDefaultImpl, playbackInfoStatusChangeHandler, PlaybackInfo.playbackState: " + playbackInfo.getPlaybackState());
        // Playback info is ignored during PLAYING_AD, so pauses inside ads do not change state.
        switch (state) {
            case RESTING:
            case PLAYING_CONTENT_STARTED:
            case PAUSING_CONTENT:
            case PLAYING_CONTENT_STARTED_WHILE_PAUSED:
                // Resuming sets both flags, so the gate opens even without a media start and
                // wasUnpaused drops the first moved tick.
                if (playbackInfo.getPlaybackState() == PlaybackInfo.PlaybackState.PLAYING) {
                    state = State.PLAYING_CONTENT;
                    wasUnpaused = true;
                    receivedMediaStartEvent = true;
                }
                Debug.get().log("MediaPlayingDispatcherDefaultImpl, changing state: " + state);
                break;
            case PLAYING_CONTENT:
                // Only PAUSING leaves PLAYING_CONTENT here; other info states keep it.
                if (playbackInfo.getPlaybackState() == PlaybackInfo.PlaybackState.PAUSING) {
                    state = State.PAUSING_CONTENT;
                }
                Debug.get().log("MediaPlayingDispatcherDefaultImpl, changing state: " + state);
                break;
            default:
                break;
        }
    }

    private void timerStatusChangeHandler() {
        // Ticks in any other state do nothing, not even update the last position.
        if (state == State.PLAYING_CONTENT || state == State.PLAYING_AD) {
            int playerStateCurrentPosition = playerStatePlaybackMetrics.getPlaybackMetrics().getCurrentPosition();
            // Example: with a last position of 10000, a tick at 10250 emits if the gate is open
            // and wasUnpaused is false; a tick at 10000 or -1 emits nothing.
            if (playerStateCurrentPosition != -1 && playerStateCurrentPosition != lastPlayerStateCurrentPosition) {
                if (receivedMediaStartEvent && ! wasUnpaused) {
                    fireMediaPlayingEvent(playerStateCurrentPosition, true);
                } else {
                    Debug.get().log("MediaPlayingDispatcherDefaultImpl, gating firing mediaplaying event while waiting for mediastart event");
                }
                // Cleared on any moved tick, gated or not, so only one tick is dropped after
                // resuming.
                wasUnpaused = false;
            }
            // Stored even when -1, so the next valid position always counts as moved.
            lastPlayerStateCurrentPosition = playerStateCurrentPosition;
        }
    }

    private void fireMediaPlayingEvent(int playerStateCurrentPosition, boolean checkIsPlaying) {
        // The paused check applies only to timer-driven calls in PLAYING_CONTENT; ad ticks and
        // media-start calls skip it.
        if (checkIsPlaying && state == State.PLAYING_CONTENT && !videoKernelPlaybackMetrics.getPlaybackMetrics().isPlaying()) {
            Debug.get().log("MediaPlayingDispatcherDefaultImpl, gating firing mediaplaying event while playback is paused");
            return;
        }
        long duration = playerStatePlaybackMetrics.getPlaybackMetrics().getDuration();

        // A new TimeInfoUtil per event combines the state, content clip, ad playlist and position
        // into the emitted TimeInfo.
        TimeInfoUtil timeInfoUtil = new TimeInfoUtil(playerStatePlaybackMetrics, state, videoKernelPlaybackMetrics, currentContentClip, currentAdPlaylist, playerStateCurrentPosition);
        TimeInfo timeInfo = timeInfoUtil.getTimeInfo();
        // A duration below 1, such as 0, suppresses the event.
        if (timeInfo.getDuration() < 1) {
            Debug.get().log("MediaPlayingDispatcherDefaultImpl, gating firing mediaplaying event while current clip has 0 duration in state " + state);
            return;
        }
        Debug.get().log("MediaPlayingDispatcherDefaultImpl, firing MediaPlayingEvent in state " + state + ", current position: " + playerStateCurrentPosition + " " + timeInfo.getCurrentTime() + " " + timeInfo.getDuration() + " " + timeInfo.getDurationAggregate());
        // Sent only to the customer bus; there is no local channel for playing events.
        canFireCustomerEvents.fireEvent(new MediaPlayingEvent(timeInfo));
    }

    @Override
    public Lifecycle getLifecycle() {
        // Returns itself, so the destroy below is the lifecycle's destroy.
        return this;
    }

    public void destroy() {
        // Detaches the head of the list until it is empty; a second call finds nothing to do.
        while (!handlerRegistrations.isEmpty()) {
            handlerRegistrations.remove(0).removeHandler();
        }
    }

    /**
     * RESTING follows construction, completion or error. The two STARTED states follow a chapter
     * change or ad end and wait for a PLAYING info. Only PLAYING_CONTENT and PLAYING_AD let timer
     * ticks emit.
     */
    public enum State {
        RESTING,
        PLAYING_CONTENT_STARTED,
        PLAYING_CONTENT_STARTED_WHILE_PAUSED,
        PLAYING_AD,
        PLAYING_CONTENT,
        PAUSING_CONTENT
    }
}
