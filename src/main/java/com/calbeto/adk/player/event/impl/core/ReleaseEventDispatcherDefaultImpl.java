/*
 * Turns playback state changes into customer-facing release events. When the release state status
 * changes to PLAYING, it fires a ReleaseStartEvent carrying that status's playlist. When the
 * player state status changes to RELEASE_PLAYBACK_COMPLETE, it fires a ReleaseEndEvent. Both
 * listeners are attached in the constructor, so events flow as soon as the object is built, and
 * destroy detaches them.
 */
package com.calbeto.adk.player.event.impl.core;

import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.adk.player.event.api.data.ReleaseEndEvent;
import com.calbeto.adk.player.event.api.data.ReleaseStartEvent;
import com.calbeto.adk.player.event.dispatcher.api.ReleaseEventDispatcher;
import com.calbeto.event.HandlerRegistration;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.eventbus.api.CanFireEvents;
import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.pdk.state.api.PlayerState;
import com.calbeto.pdk.state.api.PlayerStateStatus;
import com.calbeto.pdk.state.api.ReleaseState;
import com.calbeto.pdk.state.api.ReleaseStateStatus;

import javax.inject.Inject;
import javax.inject.Named;

public class ReleaseEventDispatcherDefaultImpl implements ReleaseEventDispatcher, Lifecycle {

    /**
     * Registration of the release-status listener, kept only so destroy can detach it.
     */
    private final HandlerRegistration releaseStateStatusHandlerRegistration;
    private final CanFireEvents canFireCustomerEvents;
    /**
     * Registration of the player-status listener, also detached in destroy.
     */
    private final HandlerRegistration playerStateStatusHandlerRegistration;

    @Inject
    public ReleaseEventDispatcherDefaultImpl(PlayerState playerState,
                                             ReleaseState releaseState,
                                             @Named("CanFireCustomerEvents") CanFireEvents canFireCustomerEvents) {
        this.canFireCustomerEvents = canFireCustomerEvents;

        // The anonymous handler forwards each change to onReleaseStateStatusChange, so the mapping
        // logic lives in one private method.
        releaseStateStatusHandlerRegistration =
                releaseState
                        .getReleaseStateStatusHandler()
                        .addValueChangeHandler(new ValueChangeHandler<ReleaseStateStatus>() {
                            @Override
                            public void onValueChange(ValueChangeEvent<ReleaseStateStatus> releaseStateStatusValueChangeEvent) {
                                onReleaseStateStatusChange(releaseStateStatusValueChangeEvent);
                            }
                        });

        playerStateStatusHandlerRegistration = playerState
                .getPlayerStateStatusHandler()
                .addValueChangeHandler(new ValueChangeHandler<PlayerStateStatus>() {
                    @Override
                    public void onValueChange(ValueChangeEvent<PlayerStateStatus> playerStateStatusValueChangeEvent) {
                        onPlayerStateStatusChange(playerStateStatusValueChangeEvent);
                    }
                });
    }

    /**
     * Only a change whose new state is PLAYING fires an event; every other state falls through the
     * switch and nothing is sent.
     */
    private void onReleaseStateStatusChange(ValueChangeEvent<ReleaseStateStatus> releaseStateStatusValueChangeEvent) {
        // The playlist is read from the new status value, so the event describes the release that
        // just started.
        Playlist playlist = releaseStateStatusValueChangeEvent.getValue().getPlaylist();
        switch (releaseStateStatusValueChangeEvent.getValue().getState()) {
            case PLAYING:
                canFireCustomerEvents.fireEvent(new ReleaseStartEvent(playlist));
                break;
        }
    }

    /**
     * Only RELEASE_PLAYBACK_COMPLETE fires an event; all other player states are ignored.
     */
    private void onPlayerStateStatusChange(ValueChangeEvent<PlayerStateStatus> playerStateStatusValueChangeEvent) {
        Playlist playlist = playerStateStatusValueChangeEvent.getValue().getPlaylist();
        switch(playerStateStatusValueChangeEvent.getValue().getState()) {
            case RELEASE_PLAYBACK_COMPLETE:
                canFireCustomerEvents.fireEvent(new ReleaseEndEvent(playlist));
                break;
        }
    }

    @Override
    public Lifecycle getLifecycle() {
        // The object serves as its own Lifecycle, so a lifecycle owner calling destroy reaches the
        // method below.
        return this;
    }

    @Override
    public void destroy() {
        // After both removals, later state changes no longer fire customer events.
        releaseStateStatusHandlerRegistration.removeHandler();
        playerStateStatusHandlerRegistration.removeHandler();
    }
}
