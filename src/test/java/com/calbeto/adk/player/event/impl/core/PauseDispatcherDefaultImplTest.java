/*
 * Drives PauseDispatcherDefaultImpl with timer ticks, player states and customer requests fired by
 * hand, and checks where MediaPauseEvent and MediaUnPauseEvent fall among the tick marks. The
 * release-state and content-monitor sources are proxies whose handler lists are never fired.
 * Position stands in for the playback metrics, so each tick is seen at whatever position the test
 * set before it. A pause is confirmed by two ticks at one position, and an unpause by a tick that
 * has moved.
 */
package com.calbeto.adk.player.event.impl.core;

import com.calbeto.adk.player.event.api.data.MediaPauseEvent;
import com.calbeto.adk.player.event.api.data.MediaUnPauseEvent;
import com.calbeto.event.HasValueChangeHandlersTrait;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.pdk.chapters.api.ContentMonitor;
import com.calbeto.pdk.chapters.api.data.ChapterChange;
import com.calbeto.pdk.player.api.MediaPlayingTimer;
import com.calbeto.pdk.player.api.MediaPlayingTimerStatus;
import com.calbeto.pdk.state.api.CustomerMediaControllerRequest;
import com.calbeto.pdk.state.api.MediaPlayerControlProxy;
import com.calbeto.pdk.state.api.PlayerState;
import com.calbeto.pdk.state.api.PlayerStateStatus;
import com.calbeto.pdk.state.api.ReleaseState;
import com.calbeto.pdk.state.api.ReleaseStateStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PauseDispatcherDefaultImplTest {
    private final DispatcherTestSupport support = new DispatcherTestSupport();
    private final DispatcherTestSupport.Position position = new DispatcherTestSupport.Position();
    private final HasValueChangeHandlersTrait<MediaPlayingTimerStatus> ticks = new HasValueChangeHandlersTrait<MediaPlayingTimerStatus>();
    private final HasValueChangeHandlersTrait<CustomerMediaControllerRequest> requests = new HasValueChangeHandlersTrait<CustomerMediaControllerRequest>();

    /**
     * The position is set before the mark and the tick, so the dispatcher reads the new position.
     * The mark is queued before the tick, so any event the tick causes appears after its label.
     */
    private void tickAt(final int at) {
        position.value = at;
        support.mark("tick" + at);
        ticks.fireEvent(new ValueChangeEvent<MediaPlayingTimerStatus>(new MediaPlayingTimerStatus()));
    }

    /**
     * A request leaves the position unchanged; only tickAt or a direct assignment moves it.
     */
    private void request(final CustomerMediaControllerRequest.Type type) {
        requests.fireEvent(new ValueChangeEvent<CustomerMediaControllerRequest>(new CustomerMediaControllerRequest(type)));
    }

    @Test
    public void pauseIsConfirmedByTwoTicksAtOnePositionAndUnpauseByAMovingOne() {
        final HasValueChangeHandlersTrait<PlayerStateStatus> playerStatus = new HasValueChangeHandlersTrait<PlayerStateStatus>();
        new PauseDispatcherDefaultImpl(support.bus, DispatcherTestSupport.source(MediaPlayingTimer.class, ticks), position,
                DispatcherTestSupport.source(ReleaseState.class, new HasValueChangeHandlersTrait<ReleaseStateStatus>()),
                DispatcherTestSupport.source(PlayerState.class, playerStatus),
                DispatcherTestSupport.source(ContentMonitor.class, new HasValueChangeHandlersTrait<ChapterChange>()),
                DispatcherTestSupport.source(MediaPlayerControlProxy.class, requests));
        support.bus.asEventDispatcher().addEventListener(MediaPauseEvent.TYPE, new MediaPauseEvent.Handler() {
            @Override
            public void onMediaPause(final MediaPauseEvent event) {
                support.heard.add("PAUSE");
            }
        });
        support.bus.asEventDispatcher().addEventListener(MediaUnPauseEvent.TYPE, new MediaUnPauseEvent.Handler() {
            @Override
            public void onMediaUnPause(final MediaUnPauseEvent event) {
                support.heard.add("UNPAUSE");
            }
        });

        // before content starts a pause request is not followed
        request(CustomerMediaControllerRequest.Type.PAUSE);
        // These ticks come before CONTENT_PLAYBACK_START, so two ticks at 1000 following a pause
        // request produce no PAUSE.
        tickAt(1000);
        tickAt(1000);
        playerStatus.fireEvent(new ValueChangeEvent<PlayerStateStatus>(new PlayerStateStatus(PlayerStateStatus.State.CONTENT_PLAYBACK_START, null, 0, false)));
        // After content has started, the pause request is made at 5000.
        position.value = 5000;
        request(CustomerMediaControllerRequest.Type.PAUSE);
        // The first tick at 5250 has moved from 5000, so nothing is confirmed yet; the second tick
        // at 5250 stands still and yields PAUSE right after its mark. The third tick adds no
        // event.
        tickAt(5250);
        tickAt(5250);
        tickAt(5250);
        // After the START request the first tick is still at 5250 and gives nothing; the tick at
        // 5500 has moved and yields UNPAUSE, so UNPAUSE comes before tick5750.
        request(CustomerMediaControllerRequest.Type.START);
        tickAt(5250);
        tickAt(5500);
        tickAt(5750);

        assertEquals("[tick1000, tick1000, tick5250, tick5250, PAUSE, tick5250, tick5250, tick5500, UNPAUSE, tick5750]", support.heardAfterDrain());
    }
}
