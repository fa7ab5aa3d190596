/*
 * Checks that ReleaseEventDispatcherDefaultImpl turns a PLAYING release state into a
 * ReleaseStartEvent and a RELEASE_PLAYBACK_COMPLETE player state into a ReleaseEndEvent, each
 * carrying the playlist it received. After its lifecycle is destroyed the dispatcher must fire
 * nothing more.
 */
package com.calbeto.adk.player.event.impl.core;

import com.calbeto.adk.player.event.api.data.ReleaseEndEvent;
import com.calbeto.adk.player.event.api.data.ReleaseStartEvent;
import com.calbeto.event.HasValueChangeHandlersTrait;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.pdk.state.api.PlayerState;
import com.calbeto.pdk.state.api.PlayerStateStatus;
import com.calbeto.pdk.state.api.ReleaseState;
import com.calbeto.pdk.state.api.ReleaseStateStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ReleaseEventDispatcherDefaultImplTest {

    @Test
    public void playingReleaseStartsAndCompletedReleaseEndsIt() {
        final DispatcherTestSupport support = new DispatcherTestSupport();
        final HasValueChangeHandlersTrait<PlayerStateStatus> playerStatus = new HasValueChangeHandlersTrait<PlayerStateStatus>();
        final HasValueChangeHandlersTrait<ReleaseStateStatus> releaseStatus = new HasValueChangeHandlersTrait<ReleaseStateStatus>();
        // A single playlist instance is used throughout, so the handlers can compare by identity
        // and record whether each event carries this exact object.
        final Playlist playlist = new Playlist();
        final ReleaseEventDispatcherDefaultImpl dispatcher = new ReleaseEventDispatcherDefaultImpl(
                DispatcherTestSupport.source(PlayerState.class, playerStatus),
                DispatcherTestSupport.source(ReleaseState.class, releaseStatus),
                support.bus);
        support.bus.asEventDispatcher().addEventListener(ReleaseStartEvent.TYPE, new ReleaseStartEvent.Handler() {
            @Override
            public void onReleaseStart(final ReleaseStartEvent event) {
                support.heard.add("start:" + (event.getPlaylist() == playlist));
            }
        });
        support.bus.asEventDispatcher().addEventListener(ReleaseEndEvent.TYPE, new ReleaseEndEvent.Handler() {
            @Override
            public void onReleaseEnd(final ReleaseEndEvent event) {
                support.heard.add("end:" + (event.getPlaylist() == playlist));
            }
        });

        releaseStatus.fireEvent(new ValueChangeEvent<ReleaseStateStatus>(new ReleaseStateStatus(playlist, ReleaseStateStatus.State.PLAYING)));
        // CONTENT_PLAYBACK_COMPLETE must not end the release; only the RELEASE_PLAYBACK_COMPLETE
        // that follows produces the one "end" entry.
        playerStatus.fireEvent(new ValueChangeEvent<PlayerStateStatus>(new PlayerStateStatus(PlayerStateStatus.State.CONTENT_PLAYBACK_COMPLETE, playlist, 0, false)));
        playerStatus.fireEvent(new ValueChangeEvent<PlayerStateStatus>(new PlayerStateStatus(PlayerStateStatus.State.RELEASE_PLAYBACK_COMPLETE, playlist, 0, false)));
        // Once destroyed, the dispatcher ignores this second PLAYING state, so the expected list
        // holds only one start.
        dispatcher.getLifecycle().destroy();
        releaseStatus.fireEvent(new ValueChangeEvent<ReleaseStateStatus>(new ReleaseStateStatus(playlist, ReleaseStateStatus.State.PLAYING)));

        assertEquals("[start:true, end:true]", support.heardAfterDrain());
    }
}
