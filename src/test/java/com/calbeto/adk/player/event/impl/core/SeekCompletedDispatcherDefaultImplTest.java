/*
 * Checks that SeekCompletedDispatcherDefaultImpl pairs a customer seek request with the
 * seek-complete that ends it and fires one MediaSeekEvent spanning the two positions. Position
 * serves as both metric sources, and every helper sets it before firing, so the start and end of a
 * seek are the positions at the request and at the completion. While playing, only a completion
 * not from the native player ends the seek; while paused, a native one does.
 */
package com.calbeto.adk.player.event.impl.core;

import com.calbeto.adk.player.event.api.data.MediaSeekEvent;
import com.calbeto.adk.videokernel.impl.core.HasPlaybackStatusHandlerDefaultImpl;
import com.calbeto.event.HasValueChangeHandlersTrait;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.pdk.chapters.api.ContentMonitor;
import com.calbeto.pdk.chapters.api.data.ChapterChange;
import com.calbeto.pdk.playback.api.data.PlaybackSeekComplete;
import com.calbeto.pdk.state.api.CustomerMediaControllerRequest;
import com.calbeto.pdk.state.api.MediaPlayerControlProxy;
import com.calbeto.pdk.state.api.ReleaseState;
import com.calbeto.pdk.state.api.ReleaseStateStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SeekCompletedDispatcherDefaultImplTest {
    private final HasPlaybackStatusHandlerDefaultImpl kernel = new HasPlaybackStatusHandlerDefaultImpl();
    private final HasValueChangeHandlersTrait<CustomerMediaControllerRequest> requests = new HasValueChangeHandlersTrait<CustomerMediaControllerRequest>();
    private final DispatcherTestSupport.Position position = new DispatcherTestSupport.Position();

    /**
     * The position is set before firing, so the dispatcher records it as the seek's starting time.
     */
    private void request(final CustomerMediaControllerRequest.Type type, final int at) {
        position.value = at;
        requests.fireEvent(new ValueChangeEvent<CustomerMediaControllerRequest>(new CustomerMediaControllerRequest(type)));
    }

    private void seekCompleted(final boolean fromNative, final int at) {
        position.value = at;
        kernel.getOnSeekCompleteHandler().fireEvent(new ValueChangeEvent<PlaybackSeekComplete>(new PlaybackSeekComplete(fromNative)));
    }

    @Test
    public void customerSeekAndItsCompletionMakeOneSeekEvent() {
        final DispatcherTestSupport support = new DispatcherTestSupport();
        new SeekCompletedDispatcherDefaultImpl(kernel, support.bus,
                DispatcherTestSupport.source(ContentMonitor.class, new HasValueChangeHandlersTrait<ChapterChange>()),
                DispatcherTestSupport.source(ReleaseState.class, new HasValueChangeHandlersTrait<ReleaseStateStatus>()),
                DispatcherTestSupport.source(MediaPlayerControlProxy.class, requests), position, position);
        support.bus.asEventDispatcher().addEventListener(MediaSeekEvent.TYPE, new MediaSeekEvent.Handler() {
            @Override
            public void onMediaSeek(final MediaSeekEvent event) {
                support.heard.add(event.getSeekInfo().getStart().getCurrentTimeAggregate() + "->" + event.getSeekInfo().getEnd().getCurrentTimeAggregate());
            }
        });

        // A completion with no pending customer seek produces no event.
        seekCompleted(false, 500);
        request(CustomerMediaControllerRequest.Type.SEEK, 1000);
        // while playing, the native player's own seek complete is not the one awaited
        seekCompleted(true, 1000);
        // This non-native completion at 5000 ends the seek started at 1000 and gives "1000->5000";
        // the one at 5200 finds no seek pending.
        seekCompleted(false, 5000);
        seekCompleted(false, 5200);
        // while paused it is
        request(CustomerMediaControllerRequest.Type.PAUSE, 6000);
        // The seek starts at 7000 while paused, so the native completion at 9000 ends it and gives
        // "7000->9000".
        request(CustomerMediaControllerRequest.Type.SEEK, 7000);
        seekCompleted(true, 9000);

        assertEquals("[1000->5000, 7000->9000]", support.heardAfterDrain());
    }
}
