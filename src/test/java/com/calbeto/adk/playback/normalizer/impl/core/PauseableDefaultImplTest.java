/*
 * Checks that a pause requested while blocking events are open is held back until the last of them
 * ends, and then reaches the CanPause callback exactly once.
 */
package com.calbeto.adk.playback.normalizer.impl.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PauseableDefaultImplTest {

    @Test
    public void aPauseWaitsUntilEveryBlockingEventHasEnded() {
        final List<String> calls = new ArrayList<String>();
        final PauseableDefaultImpl pauseable = new PauseableDefaultImpl(new PauseableDefaultImpl.CanPause() {
            @Override
            public void pause() {
                calls.add("pause");
            }

            @Override
            public void start() {
                calls.add("start");
            }
        });
        pauseable.blockingEventStart("ad 1");
        pauseable.blockingEventStart("ad 2");
        // The pause arrives while two blocking events, told apart by their labels, are still open.
        pauseable.pause();

        // With "ad 2" still open, nothing may reach the callback, and the pauseable must still
        // report that it is playing.
        pauseable.blockingEventEnd("ad 1");
        assertTrue(calls.isEmpty());
        assertTrue(pauseable.isPlaying());

        pauseable.blockingEventEnd("ad 2");
        assertEquals("[pause]", calls.toString());
        assertFalse(pauseable.isPlaying());
    }
}
