/*
 * Creates the Android playing timer on a frame layout and counts its status events over 800 ms
 * windows. It checks that the timer ticks from construction and after play, and stays silent while
 * paused and after its lifecycle is destroyed. It also checks that play on a destroyed timer is
 * reported once through the player exception listener rather than thrown.
 */
package com.calbeto.pdk.player.impl.android;

import android.widget.FrameLayout;

import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.error.api.PlayerException;
import com.calbeto.pdk.error.impl.HasPlayerExceptionListenerDefaultImpl;
import com.calbeto.pdk.player.api.MediaPlayingTimerStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayingTimerAndroidImplTest {
    private final AtomicInteger ticks = new AtomicInteger();
    private final AtomicInteger errors = new AtomicInteger();

    @Test
    public void ticksWhilePlayingNotWhilePausedAndNeverAfterDestroy() throws Exception {
        HasPlayerExceptionListenerDefaultImpl exceptionListener = new HasPlayerExceptionListenerDefaultImpl();
        exceptionListener.addValueChangeHandler(new ValueChangeHandler<PlayerException>() {
            @Override
            public void onValueChange(final ValueChangeEvent<PlayerException> event) {
                errors.incrementAndGet();
            }
        });
        MediaPlayingTimerAndroidImpl timer = new MediaPlayingTimerAndroidImpl(new FrameLayout(RuntimeEnvironment.getApplication()), exceptionListener);
        timer.getStatusChangeHandler().addValueChangeHandler(new ValueChangeHandler<MediaPlayingTimerStatus>() {
            @Override
            public void onValueChange(final ValueChangeEvent<MediaPlayingTimerStatus> event) {
                ticks.incrementAndGet();
            }
        });

        assertTicking(true);
        timer.pause();
        // The pause gets 300 ms before the window starts, so the window sees only the paused
        // state.
        Thread.sleep(300);
        assertTicking(false);
        timer.play();
        assertTicking(true);

        timer.getLifecycle().destroy();
        assertTicking(false);
        assertEquals(0, errors.get());
        timer.play();
        // Destroy itself raises no error, while a later play raises exactly one.
        assertEquals(1, errors.get());
    }

    /**
     * Ticking means at least two status events in 800 ms. Not ticking means none at all: the
     * second assert tightens fewer than two to zero.
     */
    private void assertTicking(final boolean expected) throws InterruptedException {
        int before = ticks.get();
        Thread.sleep(800);
        assertEquals(expected, ticks.get() - before >= 2);
        assertTrue(expected || ticks.get() == before);
    }
}
