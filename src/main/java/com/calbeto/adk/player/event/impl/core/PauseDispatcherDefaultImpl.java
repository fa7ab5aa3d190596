/*
 * Turns customer pause and start requests into MediaPauseEvent and MediaUnPauseEvent on the
 * customer bus, but only after media timer ticks confirm them against the playback position. A
 * pause request moves PLAYING to PAUSE_STARTING, and a start request moves either pause state to
 * PLAY_STARTING; both record the position at request time. A tick confirms a pause when two
 * readings in a row match, and confirms an unpause when the position differs from the one
 * recorded. Player state changes enter PLAYING from RESTING and return to RESTING on completion.
 * The release state supplies the playlist and seek events pick the clip carried by the events.
 */
package com.calbeto.adk.player.event.impl.core;

import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.adk.player.event.api.data.MediaPauseEvent;
import com.calbeto.adk.player.event.api.data.MediaUnPauseEvent;
import com.calbeto.adk.player.event.dispatcher.api.PauseDispatcher;
import com.calbeto.event.HandlerRegistration;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.chapters.api.ContentMonitor;
import com.calbeto.pdk.chapters.api.data.ChapterChange;
import com.calbeto.pdk.eventbus.api.CanFireEvents;
import com.calbeto.pdk.playback.api.metrics.HasPlaybackMetrics;
import com.calbeto.pdk.player.api.MediaPlayingTimer;
import com.calbeto.pdk.player.api.MediaPlayingTimerStatus;
import com.calbeto.pdk.smil.api.shared.data.Clip;
import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.pdk.state.api.CustomerMediaControllerRequest;
import com.calbeto.pdk.state.api.MediaPlayerControlProxy;
import com.calbeto.pdk.state.api.PlayerState;
import com.calbeto.pdk.state.api.PlayerStateStatus;
import com.calbeto.pdk.state.api.ReleaseState;
import com.calbeto.pdk.state.api.ReleaseStateStatus;
import com.calbeto.util.log.debug.Debug;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Acts as its own lifecycle, so destroy here unregisters every handler added in the constructor.
 */
public class PauseDispatcherDefaultImpl implements PauseDispatcher, Lifecycle {
    private final BaseClipToClipCopier baseClipToClipCopier = new BaseClipToClipCopier();
    private final CanFireEvents canFireCustomerEvents;

    private enum State {
        RESTING,
        PAUSE_STARTING,
        PAUSING,
        PLAY_STARTING,
        PLAYING,
    }

    private final HasPlaybackMetrics playerStatePlaybackMetrics;
    private final List<HandlerRegistration> handlerRegistrations = new ArrayList<HandlerRegistration>();
    private State state = State.RESTING;
    /**
     * Must be set by a release state change before a seek arrives, since the clip is looked up in
     * this playlist.
     */
    private Playlist currentPlaylist;
    /**
     * Stays null until the first seek event, so earlier pause or unpause events carry a null clip.
     */
    private Clip currentContentClip = null;
    /**
     * -1 until a pause request records a position; ticks overwrite it while the position keeps
     * changing.
     */
    private int pauseStartCurrentPosition = -1;
    /**
     * Set only by a start request and not refreshed by ticks.
     */
    private int playStartCurrentPosition = -1;

    @Inject
    public PauseDispatcherDefaultImpl(
            @Named("CanFireCustomerEvents") CanFireEvents canFireCustomerEvents,
            MediaPlayingTimer mediaPlayingTimer,
            @Named("playerStatePlaybackMetrics") HasPlaybackMetrics playerStatePlaybackMetrics,
            ReleaseState releaseState,
            PlayerState playerState,
            ContentMonitor chapterMonitor,
            MediaPlayerControlProxy mediaPlayerControlProxy
    ) {
        this.canFireCustomerEvents = canFireCustomerEvents;
        this.playerStatePlaybackMetrics = playerStatePlaybackMetrics;
        // create interest in customer events
        handlerRegistrations.add(mediaPlayerControlProxy.getCustomerMediaControllerRequestHandler().addValueChangeHandler(new ValueChangeHandler<CustomerMediaControllerRequest>() {
            public void onValueChange(ValueChangeEvent<CustomerMediaControllerRequest> event) {
                customerMediaControllerRequestChangeHandler(event.getValue());
            }
        }));

        handlerRegistrations.add(releaseState.getReleaseStateStatusHandler().addValueChangeHandler(new ValueChangeHandler<ReleaseStateStatus>() {
            public void onValueChange(ValueChangeEvent<ReleaseStateStatus> event) {
                currentPlaylist = event.getValue().getPlaylist();
            }
        }));


        handlerRegistrations.add(mediaPlayingTimer.getStatusChangeHandler().addValueChangeHandler(new ValueChangeHandler<MediaPlayingTimerStatus>() {
            @Override
            public void onValueChange(ValueChangeEvent<MediaPlayingTimerStatus> event) {
                timerStatusChangeHandler();
            }
        }));

        // we have a specific interest in seek events
        handlerRegistrations.add(chapterMonitor.getSeekHandler().addValueChangeHandler(new ValueChangeHandler<ChapterChange>() {
            public void onValueChange(ValueChangeEvent<ChapterChange> event) {
                chapterMonitorStatusChangeHandler(event.getValue());
            }
        }));

        handlerRegistrations.add(playerState.getPlayerStateStatusHandler().addValueChangeHandler(new ValueChangeHandler<PlayerStateStatus>() {
            @Override
            public void onValueChange(ValueChangeEvent<PlayerStateStatus> event) {
                playerStateStatusHandler(event.getValue());
            }
        }));
    }

    private void playerStateStatusHandler(PlayerStateStatus playerStateStatus) {
        Debug.get().log("PauseDispatcherDefaultImpl, received play state change: " + playerStateStatus.getState());
        switch (playerStateStatus.getState()) {
            case CONTENT_PLAYBACK_COMPLETE:
                state = State.RESTING;
                break;
            case CONTENT_PLAYBACK_START:
                // Only a resting dispatcher is moved to PLAYING, so a content start does not
                // override a pending or confirmed pause.
                if (state == State.RESTING) {
                    state = State.PLAYING;
                }
                break;
            case RELEASE_PLAYBACK_COMPLETE:
                state = State.RESTING;
                break;
        }
    }

    private void customerMediaControllerRequestChangeHandler(CustomerMediaControllerRequest customerMediaControllerRequest) {
        Debug.get().log("PauseDispatcherDefaultImpl, received customer api request: " + customerMediaControllerRequest.getType());
        // Requests that arrive in RESTING or PLAY_STARTING are ignored.
        switch (state) {
            case PAUSING:
            case PAUSE_STARTING:
                if (customerMediaControllerRequest.getType() == CustomerMediaControllerRequest.Type.START) {
                    state = State.PLAY_STARTING;
                    playStartCurrentPosition = playerStatePlaybackMetrics.getPlaybackMetrics().getCurrentPosition();
                    Debug.get().log("PauseDispatcherDefaultImpl, changing state to: " + state);
                }
                break;
            case PLAYING:
                if (customerMediaControllerRequest.getType() == CustomerMediaControllerRequest.Type.PAUSE) {
                    state = State.PAUSE_STARTING;
                    pauseStartCurrentPosition = playerStatePlaybackMetrics.getPlaybackMetrics().getCurrentPosition();
                    Debug.get().log("PauseDispatcherDefaultImpl, changing state to: " + state);
                }
                break;
        }
    }


    private void chapterMonitorStatusChangeHandler(ChapterChange chapterChange) {
        int clipIndex = chapterChange.getContent().getSmilIndex();
        // Rebuilds the clip at the seek's SMIL index from the last known playlist.
        currentContentClip = baseClipToClipCopier.asClip(currentPlaylist, clipIndex);
    }

    private void timerStatusChangeHandler() {
        switch (state) {
            case PAUSE_STARTING:
                int currentPosition = playerStatePlaybackMetrics.getPlaybackMetrics().getCurrentPosition();
                // Example: a pause requested at 10000 with a tick reading 10250 stores 10250, and
                // a next tick reading 10250 fires the pause; -1 never confirms.
                if (currentPosition != -1 && pauseStartCurrentPosition == currentPosition) {
                    Debug.get().log("PauseDispatcherDefaultImpl, firing MediaPauseEvent");
                    state = State.PAUSING;
                    canFireCustomerEvents.fireEvent(new MediaPauseEvent(currentContentClip));
                } else {
                    // Keeping the latest reading makes the next tick compare two consecutive
                    // positions.
                    pauseStartCurrentPosition = currentPosition;
                }
                break;
            case PLAY_STARTING:
                currentPosition = playerStatePlaybackMetrics.getPlaybackMetrics().getCurrentPosition();
                // Example: a start requested at 10250 fires the unpause on the first tick reading
                // a valid position other than 10250, such as 10500.
                if (currentPosition != -1 && playStartCurrentPosition != currentPosition) {
                    Debug.get().log("PauseDispatcherDefaultImpl, firing MediaUnPauseEvent");
                    state = State.PLAYING;
                    canFireCustomerEvents.fireEvent(new MediaUnPauseEvent(currentContentClip));
                }
                break;
        }
    }

    @Override
    public Lifecycle getLifecycle() {
        return this;
    }

    @Override
    public void destroy() {
        // Removing from the front empties the list, so calling destroy a second time removes
        // nothing.
        while (!handlerRegistrations.isEmpty()) {
            HandlerRegistration handlerRegistration = handlerRegistrations.remove(0);
            handlerRegistration.removeHandler();
        }
    }
}
