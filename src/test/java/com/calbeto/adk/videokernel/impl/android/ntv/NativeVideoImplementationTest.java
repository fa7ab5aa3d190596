/*
 * Tests NativeVideoImplementation against Robolectric's shadow MediaPlayer: playing, pausing,
 * seeking, completing, failing, releasing on destroy and swapping players on a later load. setUp
 * records every MediaPlayer the shadow creates, registers one playable clip and one that fails,
 * and collects each playback status event into a list. Time moves only when the main looper is
 * idled. Because the kernel's worker thread waits on the main looper, waitForView and destroy idle
 * the looper repeatedly while they poll against a wall-clock deadline.
 */
package com.calbeto.adk.videokernel.impl.android.ntv;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.playback.api.data.PlaybackCompletion;
import com.calbeto.pdk.playback.api.data.PlaybackError;
import com.calbeto.pdk.playback.api.data.PlaybackPrepared;
import com.calbeto.pdk.playback.api.data.PlaybackSeekComplete;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeVideoImplementationTest {
    /**
     * The invalid host is never contacted; the shadow player plays whatever media info is
     * registered for these exact URL strings.
     */
    private static final String CLIP = "http://media.invalid/clip.mp4";
    private static final String BROKEN = "http://media.invalid/broken.mp4";

    /**
     * Thread-safe lists, filled by the create listener and the status handlers and read by the
     * test.
     */
    private final List<MediaPlayer> mediaPlayers = new CopyOnWriteArrayList<MediaPlayer>();
    private final List<PlaybackPrepared> prepared = new CopyOnWriteArrayList<PlaybackPrepared>();
    private final List<PlaybackSeekComplete> seeks = new CopyOnWriteArrayList<PlaybackSeekComplete>();
    private final List<PlaybackCompletion> completions = new CopyOnWriteArrayList<PlaybackCompletion>();
    private final List<PlaybackError> errors = new CopyOnWriteArrayList<PlaybackError>();
    private FrameLayout playerView;
    private NativeVideoImplementation kernel;
    /**
     * Set by destroy so that tearDown skips a second destroy after a test that has already
     * destroyed the kernel.
     */
    private boolean destroyed;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(final MediaPlayer player, final ShadowMediaPlayer shadow) {
                mediaPlayers.add(player);
            }
        });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(10000, 100));
        final ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(10000, 100);
        // The broken clip schedules an error 1 ms into playback, with an unknown error and an
        // unsupported extra code.
        broken.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BROKEN), broken);

        // views post their work only once attached to a window
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        playerView = new FrameLayout(activity);
        activity.setContentView(playerView);
        kernel = new NativeVideoImplementation(playerView, playerView.getContext(), 2200000);
        // The handlers are attached before any load, so the first prepare and every later event
        // are captured.
        kernel.asPlaybackStatusHandler().getOnPreparedHandler().addValueChangeHandler(collect(prepared));
        kernel.asPlaybackStatusHandler().getOnSeekCompleteHandler().addValueChangeHandler(collect(seeks));
        kernel.asPlaybackStatusHandler().getOnCompletionHandler().addValueChangeHandler(collect(completions));
        kernel.asPlaybackStatusHandler().getOnErrorHandler().addValueChangeHandler(collect(errors));
    }

    @After
    public void tearDown() {
        if (!destroyed) {
            destroy();
        }
    }

    @Test
    public void loadThenStartPlaysAndThePositionFollowsTheClock() throws Exception {
        // a timer tick before the first start finds no view yet and must not fail
        kernel.asTimerUpdater().update(-1L);
        loadAndStart(CLIP);
        waitForView();

        final MediaController.MediaPlayerControl control = kernel.asMediaPlayerControl();
        // Exactly one prepare for one load; the duration then matches the 10000 ms registered for
        // CLIP.
        assertEquals(1, prepared.size());
        assertTrue(control.isPlaying());
        assertEquals(10000, control.getDuration());
        final int before = control.getCurrentPosition();
        // After the view exists, idling 1000 ms on the looper moves the position by exactly 1000
        // ms; a pending layout would add a 15 ms frame.
        advance(1000);
        assertEquals(before + 1000, control.getCurrentPosition());
    }

    @Test
    public void pauseHoldsThePositionAndStartResumes() throws Exception {
        loadAndStart(CLIP);
        waitForView();
        final MediaController.MediaPlayerControl control = kernel.asMediaPlayerControl();

        control.pause();
        final int paused = control.getCurrentPosition();
        // While paused the clock moves but the position does not.
        advance(1000);
        assertFalse(control.isPlaying());
        assertEquals(paused, control.getCurrentPosition());

        control.start();
        // Playback resumes from the held position, so 1000 ms of idling gives paused + 1000.
        advance(1000);
        assertTrue(control.isPlaying());
        assertEquals(paused + 1000, control.getCurrentPosition());
    }

    @Test
    public void seekToEndsInSeekComplete() throws Exception {
        loadAndStart(CLIP);
        final MediaController.MediaPlayerControl control = kernel.asMediaPlayerControl();
        waitForView();

        control.seekTo(5000);
        // 300 ms of idling lets the shadow finish the seek; its first completion comes from the
        // native player.
        advance(300);
        assertTrue(seeks.size() >= 1);
        assertTrue(seeks.get(0).isFromNative());

        // the timer's tick sees the player past the target and ends the control's seek
        kernel.asTimerUpdater().update(-1L);
        assertFalse(seeks.get(seeks.size() - 1).isFromNative());
        // Playback kept running during and after the seek, so the position is already past the
        // 5000 target.
        assertTrue(control.getCurrentPosition() > 5000);
    }

    @Test
    public void theEndOfTheMediaFiresCompletionOnce() throws Exception {
        loadAndStart(CLIP);
        // 11000 ms covers the 10000 ms clip, so completion fires, and the assertion checks it
        // fires only once and with no error.
        advance(11000);
        assertEquals(1, completions.size());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void aSourceTheDeviceCannotPlayFiresError() throws Exception {
        loadAndStart(BROKEN);
        advance(500);
        // The error scheduled at 1 ms fires within 500 ms, exactly once.
        assertEquals(1, errors.size());
        // the error is handled, so no completion follows it
        assertTrue(completions.isEmpty());
    }

    @Test
    public void aFileUrlThatIsNoUriFiresErrorAndPreparesNothing() throws Exception {
        // a space may stand in a URL but not in a URI
        kernel.loadMedia(new URL("file:/media/a clip.mp4"), 0);
        advance(100);

        // One error is reported, and the first MediaPlayer created stays IDLE, so no data source
        // was ever set and nothing was prepared.
        assertEquals(1, errors.size());
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(mediaPlayers.get(0)).getState());
    }

    @Test
    public void aReleasedPlayerTakesNoFileSource() throws Exception {
        // A bare MediaPlayer, wrapped directly rather than through the kernel. EMULATE sets how
        // the shadow treats calls made in an invalid state.
        final MediaPlayer mediaPlayer = new MediaPlayer();
        shadowOf(mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // MediaPlayer.setDataSource(FileDescriptor) uses offset 0 and length 0x7ffffffffffffff, so
        // the media info is registered under the same key that setDataSource(FileDescriptor.in)
        // produces.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileDescriptor.in, 0, 0x7ffffffffffffffL), new ShadowMediaPlayer.MediaInfo(10000, 100));
        final SynchronizedMediaPlayer synchronizedMediaPlayer = new SynchronizedMediaPlayer(mediaPlayer);
        synchronizedMediaPlayer.release();

        synchronizedMediaPlayer.setDataSource(FileDescriptor.in);
        // A data source set after release must leave the player in END rather than moving it to
        // INITIALIZED.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
    }

    @Test
    public void destroyReleasesTheMediaPlayer() throws Exception {
        loadAndStart(CLIP);
        destroy();
        // The release can happen after destroy returns, so the test polls for END for up to 5 s of
        // real time.
        final long deadline = System.currentTimeMillis() + 5000;
        while (shadowOf(mediaPlayers.get(0)).getState() != ShadowMediaPlayer.State.END
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayers.get(0)).getState());
    }

    @Test
    public void aLaterLoadSwapsInANewPlayerAndReleasesTheOldOne() throws Exception {
        loadAndStart(CLIP);
        waitForView();
        // a later load waits for the main looper to rebuild the player, so it comes from another thread
        final Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    kernel.loadMedia(new URL(CLIP), 2000);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        loader.start();
        // The main looper is idled while the loader runs, so the rebuild the loader waits for can
        // execute; otherwise the join would never end.
        while (loader.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            loader.join(5);
        }
        advance(100);

        // The second load created a second player and released the first to END, and each player
        // was prepared once.
        assertEquals(2, mediaPlayers.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayers.get(0)).getState());
        assertEquals(2, prepared.size());
        final MediaController.MediaPlayerControl control = kernel.asMediaPlayerControl();
        control.start();
        advance(500);
        // the load offset is a seek that the timer's tick sees completed
        kernel.asTimerUpdater().update(-1L);
        assertTrue(control.isPlaying());
        // 2500 is the 2000 ms load offset plus the 500 ms played after start.
        assertEquals(2500, control.getCurrentPosition());
    }

    private void loadAndStart(final String url) throws Exception {
        kernel.loadMedia(new URL(url), 0);
        // 100 ms of idling covers the 100 ms preparation delay registered for the clips, so start
        // comes after prepare.
        advance(100);
        kernel.asMediaPlayerControl().start();
    }

    /**
     * idleFor runs the main looper's tasks that fall due within the given span and advances the
     * shadow clock by it.
     */
    private static void advance(final long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // start() has the kernel build its view from its own worker thread, through the main looper;
    // the layout it asks for moves the looper's clock by a frame (15 ms) whenever it runs, so a
    // test that compares the position with the clock waits for the view first
    private void waitForView() throws InterruptedException {
        // The view is built through the worker thread, so the test polls on real time with short
        // sleeps while idling the looper, and gives up after 5 s.
        final long deadline = System.currentTimeMillis() + 5000;
        while (playerView.getChildCount() == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(1, playerView.getChildCount());
    }

    // destroy waits for the kernel's worker, which may be waiting for the main looper
    private void destroy() {
        // The flag is set first, so tearDown does not destroy again even if this destroy does not
        // finish within its limit.
        destroyed = true;
        // destroy runs on a helper thread while this thread keeps idling the main looper, so any
        // work the worker has posted can run; the wait is capped at 10 s.
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                kernel.getLifecycle().destroy();
            }
        });
        thread.start();
        final long deadline = System.currentTimeMillis() + 10000;
        while (thread.isAlive() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                thread.join(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Returns a handler that appends the value of each event it receives to the given list.
     */
    private static <T> ValueChangeHandler<T> collect(final List<T> values) {
        return new ValueChangeHandler<T>() {
            @Override
            public void onValueChange(final ValueChangeEvent<T> event) {
                values.add(event.getValue());
            }
        };
    }
}
