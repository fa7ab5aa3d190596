/*
 * Decides when playback of a content or ad clip has really begun and then fires one
 * MediaStartEvent both to the customer event bus and to local value-change handlers. Player state
 * changes and advertiser ad events set the current state and the clip, and ticks from the media
 * playing timer fire the event once the position shows playback under way. When an ad pod starts
 * with no positive position yet, a java.util.Timer submits extra checks to the player thread's
 * executor every 50 ms until the state leaves STARTING_AD. Destroying the lifecycle cancels that
 * timer and removes every registered handler.
 */
package com.calbeto.adk.player.event.impl.core;

import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.adk.player.event.api.data.MediaStartEvent;
import com.calbeto.adk.player.event.dispatcher.api.MediaStartEventDispatcher;
import com.calbeto.adk.player.thread.api.HasPlayerThread;
import com.calbeto.event.HandlerRegistration;
import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.event.HasValueChangeHandlersTrait;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.ads.api.AdPlaybackState;
import com.calbeto.pdk.ads.api.AdvertiserImplementationShared;
import com.calbeto.pdk.ads.api.HasAdvertiserImplementations;
import com.calbeto.pdk.eventbus.api.CanFireEvents;
import com.calbeto.pdk.player.api.MediaPlayingTimer;
import com.calbeto.pdk.player.api.MediaPlayingTimerStatus;
import com.calbeto.pdk.smil.api.shared.data.Clip;
import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.pdk.state.api.PlayerState;
import com.calbeto.pdk.state.api.PlayerStateStatus;
import com.calbeto.util.log.debug.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Stateful service for dispatching a MediaStartEvent for ads and content.
 */
public class MediaStartEventDispatcherStateMachineImpl implements MediaStartEventDispatcher {

    /**
     * Bus that receives each MediaStartEvent, always before the local handlers are notified.
     */
    private final CanFireEvents canFireCustomerEvents;

    /**
     * Two position readings: getCurrentPosition above -1 counts as valid, and the raw value is
     * compared across ticks to tell whether playback has moved.
     */
    public interface HasCurrentPosition {
        int getCurrentPosition();

        int getCurrentPositionRaw();
    }

    private final HasCurrentPosition hasCurrentPosition;

    /**
     * One registration per advertiser implementation; destroy removes each of them.
     */
    private final List<HandlerRegistration> advertiserHandlerRegistrations = new ArrayList<HandlerRegistration>();
    private final HandlerRegistration mediaTimerHandlerRegistration;
    private final Lifecycle lifecycle = new MediaStartEventLifecycle();
    private final HandlerRegistration playerStateStatusHandlerRegistration;
    private State state = State.RESTING;
    /**
     * -1 means no raw position snapshot is held; a snapshot is taken on content start and
     * refreshed on each content tick.
     */
    private int lastCurrentPositionRaw = -1;
    private final HasPlayerThread hasPlayerThread;
    /**
     * Clip carried by the next MediaStartEvent, taken from the playlist on content start or from
     * the ad pod event.
     */
    private Clip lastClip;

    private final BaseClipToClipCopier baseClipToClipCopier = new BaseClipToClipCopier();

    /**
     * Volatile, so a write from destroy on another thread is seen by the advertiser handler and
     * the timer setup check.
     */
    private volatile boolean destroyed = false;
    private final HasValueChangeHandlers<MediaStartEvent> mediaStartEventValueChangeHandler = new HasValueChangeHandlersTrait<MediaStartEvent>();
    /**
     * Exists only while an ad pod start waits for a positive position; each ad pod start replaces
     * it.
     */
    private Timer timer;
    private TimerTask timerTask;

    @Inject
    public MediaStartEventDispatcherStateMachineImpl(
            @Named("CanFireCustomerEvents") CanFireEvents canFireCustomerEvents,
            MediaPlayingTimer mediaPlayingTimer,
            HasCurrentPosition hasCurrentPosition,
            HasAdvertiserImplementations hasAdvertiserImplementations,
            PlayerState playerState,
            HasPlayerThread hasPlayerThread
    ) {
        this.canFireCustomerEvents = canFireCustomerEvents;
        this.hasCurrentPosition = hasCurrentPosition;
        this.hasPlayerThread = hasPlayerThread;
        // Each advertiser implementation gets its own listener, all routed to the same handler.
        for (AdvertiserImplementationShared advertiserImplementation : hasAdvertiserImplementations.getAdvertiserImplementations()) {
            advertiserHandlerRegistrations.add(advertiserImplementation.addEventListener(new ValueChangeHandler<AdPlaybackState>() {
                @Override
                public void onValueChange(ValueChangeEvent<AdPlaybackState> adPlaybackStateValueChangeEvent) {
                    advertiserEventHandler(adPlaybackStateValueChangeEvent);
                }
            }));
        }

        mediaTimerHandlerRegistration = mediaPlayingTimer.getStatusChangeHandler().addValueChangeHandler(new ValueChangeHandler<MediaPlayingTimerStatus>() {
            @Override
            public void onValueChange(ValueChangeEvent<MediaPlayingTimerStatus> mediaPlayingTimerStatusValueChangeEvent) {
                timerStatusChangeHandler();
            }
        });

        playerStateStatusHandlerRegistration = playerState.getPlayerStateStatusHandler().addValueChangeHandler(new ValueChangeHandler<PlayerStateStatus>() {
            @Override
            public void onValueChange(ValueChangeEvent<PlayerStateStatus> playerStateStatusValueChangeEvent) {
                playerStateStatusHandler(playerStateStatusValueChangeEvent);
            }
        });
    }

    private void playerStateStatusHandler(ValueChangeEvent<PlayerStateStatus> playerStateStatusValueChangeEvent) {
        Playlist playlist = playerStateStatusValueChangeEvent.getValue().getPlaylist();
        int clipIndex = playerStateStatusValueChangeEvent.getValue().getClipIndex();
        switch (playerStateStatusValueChangeEvent.getValue().getState()) {
            case CONTENT_PLAYBACK_COMPLETE:
                Debug.get().log("MediaStartEventDispatcherStateMachineImpl, got CONTENT_PLAYBACK_COMPLETE from player state");
                // No tick case handles STOPPING_CONTENT, so timer ticks do nothing until the next
                // start event.
                state = State.STOPPING_CONTENT;
                break;
            case CONTENT_PLAYBACK_START:
                // The clip is built before any firing so that both the immediate event and any
                // later tick event carry it.
                lastClip = baseClipToClipCopier.asClip(playlist, clipIndex);
                Debug.get().log("MediaStartEventDispatcherStateMachineImpl, got CONTENT_PLAYBACK_START from player state");
                lastCurrentPositionRaw = hasCurrentPosition.getCurrentPositionRaw();
                // Fires at once when the raw position is 0, the position is valid and the player
                // is not paused; for example raw 0 and position 0 fire here and reset the snapshot
                // to -1.
                if (lastCurrentPositionRaw == 0 && hasCurrentPosition.getCurrentPosition() > -1 && !playerStateStatusValueChangeEvent.getValue().isPausedCache()) {
                    Debug.get().log("MediaStartEventDispatcherStateMachineImpl, firing mediastart for content");
                    MediaStartEvent mediaStartEvent = new MediaStartEvent(lastClip);
                    canFireCustomerEvents.fireEvent(mediaStartEvent);
                    mediaStartEventValueChangeHandler.fireEvent(new ValueChangeEvent<MediaStartEvent>(mediaStartEvent));
                    state = State.RESTING;
                    lastCurrentPositionRaw = -1;
                } else if (playerStateStatusValueChangeEvent.getValue().isPausedCache()) {
                    // A paused start is not fired here; the next tick fires it without checking
                    // the position.
                    state = State.PAUSING_CONTENT;
                } else {
                    // Otherwise a tick must first see the raw position move away from this
                    // snapshot.
                    state = State.STARTING_CONTENT;
                }
                break;
            case RELEASE_PLAYBACK_COMPLETE:
                Debug.get().log("MediaStartEventDispatcherStateMachineImpl, got RELEASE_PLAYBACK_COMPLETE from player state");
                state = State.STOPPING_CONTENT;
                break;
        }
    }

    private void timerStatusChangeHandler() {
        Debug.get().log("MediaStartEventDispatcherStateMachineImpl, state: " + state + ", getCurrentPositionRaw: " + hasCurrentPosition.getCurrentPositionRaw());
        switch (state) {
            case STARTING_CONTENT:
            case PAUSING_CONTENT:
                // Example: a start with raw 500 and position -1 leaves STARTING_CONTENT with
                // snapshot 500; a tick reading raw 500 only stores it again, and a later tick
                // reading raw 750 with position 600 fires.
                if (state == State.PAUSING_CONTENT || (hasCurrentPosition.getCurrentPosition() > -1 && (lastCurrentPositionRaw != hasCurrentPosition.getCurrentPositionRaw()))) {
                    Debug.get().log("MediaStartEventDispatcherStateMachineImpl, firing mediastart for content from timer");
                    MediaStartEvent mediaStartEvent = new MediaStartEvent(lastClip);
                    canFireCustomerEvents.fireEvent(mediaStartEvent);
                    mediaStartEventValueChangeHandler.fireEvent(new ValueChangeEvent<MediaStartEvent>(mediaStartEvent));
                    state = State.RESTING;
                    lastCurrentPositionRaw = -1;
                }
                else {
                  // Refreshing the snapshot makes the next tick compare against this reading
                  // rather than the original one.
                  lastCurrentPositionRaw = hasCurrentPosition.getCurrentPositionRaw();
                }
                break;
            case STARTING_AD:
                final int currentPosition = hasCurrentPosition.getCurrentPosition();
                // Ads need a strictly positive position; 0 keeps the state in STARTING_AD for the
                // next tick.
                if (currentPosition > 0) {
                    Debug.get().log("MediaStartEventDispatcherStateMachineImpl, firing mediastart for ad from timer, current position: " + currentPosition);
                    MediaStartEvent mediaStartEvent = new MediaStartEvent(lastClip);
                    canFireCustomerEvents.fireEvent(mediaStartEvent);
                    mediaStartEventValueChangeHandler.fireEvent(new ValueChangeEvent<MediaStartEvent>(mediaStartEvent));
                    state = State.RESTING;
                }
                break;
        }
    }

    private void advertiserEventHandler(ValueChangeEvent<AdPlaybackState> adPlaybackStateValueChangeEvent) {
        if (!destroyed) {
            switch (adPlaybackStateValueChangeEvent.getValue().getState()) {
                case ON_AD_POD_START:
                    // The ad clip replaces any content clip so the event describes the ad.
                    lastClip = adPlaybackStateValueChangeEvent.getValue().getClip();
                    final int currentPosition = hasCurrentPosition.getCurrentPosition();
                    if (currentPosition > 0) {
                        Debug.get().log("MediaStartEventDispatcherStateMachineImpl, firing mediastart for ad from advertiser event handler, current position: " + currentPosition);
                        MediaStartEvent mediaStartEvent = new MediaStartEvent(lastClip);
                        canFireCustomerEvents.fireEvent(mediaStartEvent);
                        mediaStartEventValueChangeHandler.fireEvent(new ValueChangeEvent<MediaStartEvent>(mediaStartEvent));
                        state = State.RESTING;
                    } else {
                        state = State.STARTING_AD;
                        Debug.get().log("MediaStartEventDispatcherStateMachineImpl, starting timer status speedup");
                        // Stops a timer left by an earlier ad pod before its fields are
                        // overwritten.
                        cancelTimer();
                        timer = new Timer();
                        timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                // Checking for shutdown first keeps submit from being called on a
                                // stopped executor, which would reject the task.
                                if (!(hasPlayerThread.getPlayerThread().asExecutorService().isShutdown() || hasPlayerThread.getPlayerThread().asExecutorService().isTerminated())) {
                                    hasPlayerThread.getPlayerThread().asExecutorService().submit(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The check runs on the player thread; once the state
                                            // has left STARTING_AD, through firing or another
                                            // event, polling stops.
                                            if (state == State.STARTING_AD) {
                                                Debug.get().log("MediaStartEventDispatcherStateMachineImpl, updating timer thread speedup");
                                                timerStatusChangeHandler();
                                            } else {
                                                Debug.get().log("MediaStartEventDispatcherStateMachineImpl, canceling timer thread speedup");
                                                timer.cancel();
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        if (!destroyed) {
                            // Runs immediately and then every 50 ms.
                            timer.schedule(timerTask, 0, 50);
                        } else {
                            // destroy ran before this timer was made, so its thread ends here.
                            timer.cancel();
                        }
                    }
                    break;
                case ON_AD_START:
                    // Waits for a positive position using the regular media timer ticks, without
                    // the faster polling.
                    state = State.STARTING_AD;
                    break;
            }
        }
    }

    /**
     * Either field may still be null if no ad pod start has created a timer; purge drops the
     * cancelled tasks from the timer's queue.
     */
    private void cancelTimer() {
        if (timerTask != null) {
            timerTask.cancel();
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    @Override
    public HasValueChangeHandlers<MediaStartEvent> getMediaStartEventValueChangeHandler() {
        return mediaStartEventValueChangeHandler;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    /**
     * RESTING means no event is pending; the starting and pausing states mean a start event is
     * still owed for lastClip.
     */
    private enum State {
        RESTING,
        STARTING_AD,
        STARTING_CONTENT,
        STOPPING_CONTENT,
        PAUSING_CONTENT,
    }

    private class MediaStartEventLifecycle implements Lifecycle {

        @Override
        public void destroy() {
            // Setting the flag first stops later advertiser events, and an ad pod start that is
            // already building a timer cancels it instead of scheduling.
            destroyed = true;
            cancelTimer();
            // Removes from the front until the list is empty, unregistering each advertiser
            // listener once.
            while (!advertiserHandlerRegistrations.isEmpty()) {
                HandlerRegistration handlerRegistration = advertiserHandlerRegistrations.remove(0);
                handlerRegistration.removeHandler();
            }
            mediaTimerHandlerRegistration.removeHandler();
            playerStateStatusHandlerRegistration.removeHandler();
        }
    }
}
