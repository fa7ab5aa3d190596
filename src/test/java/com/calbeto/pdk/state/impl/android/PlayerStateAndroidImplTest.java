/*
 * Runs full playback through the player's own Guice module, with a scripted kernel in place of a
 * real video player. The test moves the kernel's position by hand and reads back the player-state
 * statuses and the media loads the kernel records. play() builds the injector, subscribes to
 * status changes and submits the parsed playlist to the player thread. Each test then polls the
 * two queues in order, with 600 ms sleeps that give the media timer time to sample a new position.
 * tearDown destroys the timer and the player thread that the injector created.
 */
package com.calbeto.pdk.state.impl.android;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.adk.player.di.CustomerAdvertiserImplementationsContainer;
import com.calbeto.adk.player.di.PlayerPresenterModule;
import com.calbeto.adk.player.di.VideoImplementationContainer;
import com.calbeto.adk.player.thread.api.HasPlayerThread;
import com.calbeto.adk.videokernel.api.CanShowVideo;
import com.calbeto.adk.videokernel.api.RawMetrics;
import com.calbeto.adk.videokernel.api.TimerUpdater;
import com.calbeto.adk.videokernel.api.VideoImplementation;
import com.calbeto.adk.videokernel.impl.core.HasPlaybackStatusHandlerDefaultImpl;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.playback.api.HasPlaybackStatusHandler;
import com.calbeto.pdk.playback.api.data.PlaybackPrepared;
import com.calbeto.pdk.player.api.MediaPlayingTimer;
import com.calbeto.pdk.player.api.shared.PlaybackManager;
import com.calbeto.pdk.renderer.parsers.SmilPlaylistParser;
import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.pdk.state.api.PlayerState;
import com.calbeto.pdk.state.api.PlayerStateStatus;
import com.google.inject.Guice;
import com.google.inject.Injector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PlayerStateAndroidImplTest {

    /**
     * A kernel handed in by the customer: prepared as soon as it loads, it plays from wherever the
     * test puts its position.
     */
    private static class SteeredKernel implements VideoImplementation, MediaController.MediaPlayerControl {
        /**
         * The real default status handler, so the player can subscribe to the prepared event that
         * loadMedia fires.
         */
        final HasPlaybackStatusHandlerDefaultImpl status = new HasPlaybackStatusHandlerDefaultImpl();
        /**
         * Each load is recorded as "url@position", so tests check both the media and its start
         * offset, and can confirm that no further load happened.
         */
        final BlockingQueue<String> loads = new LinkedBlockingQueue<String>();
        /**
         * Volatile because the test thread writes position while the player's threads read it, and
         * the player's threads set playing while the test reads it.
         */
        volatile int position;
        volatile boolean playing;

        @Override
        public void loadMedia(URL url, int position) {
            loads.add(url + "@" + position);
            this.position = position;
            // Prepared fires synchronously inside loadMedia, so the player sees the media as ready
            // before loadMedia returns.
            status.getOnPreparedHandler().fireEvent(new ValueChangeEvent<PlaybackPrepared>(new PlaybackPrepared()));
        }

        @Override
        public void loadMedia(URL mediaUri) {
            // Loading without a position starts at 0, which the tests expect to see as "@0".
            loadMedia(mediaUri, 0);
        }

        @Override
        public void unload() {
        }

        @Override
        public MediaController.MediaPlayerControl asMediaPlayerControl() {
            return this;
        }

        @Override
        public HasPlaybackStatusHandler asPlaybackStatusHandler() {
            return status;
        }

        @Override
        public CanShowVideo asCanShowVideo() {
            return new CanShowVideo() {
                @Override
                public void show() {
                }

                @Override
                public void hide() {
                }
            };
        }

        @Override
        public RawMetrics asRawMetrics() {
            return new RawMetrics() {
                @Override
                public int getCurrentPosition() {
                    // Raw metrics report the same field the test sets, so the player's timer sees
                    // every jump the test makes.
                    return position;
                }
            };
        }

        @Override
        public TimerUpdater asTimerUpdater() {
            return new TimerUpdater() {
                @Override
                public void update(long expectedMediaDuration) {
                }
            };
        }

        @Override
        public View getView() {
            return null;
        }

        @Override
        public Lifecycle getLifecycle() {
            return new Lifecycle() {
                @Override
                public void destroy() {
                }
            };
        }

        @Override
        public void start() {
            playing = true;
        }

        @Override
        public void pause() {
            playing = false;
        }

        @Override
        public int getDuration() {
            // The duration is fixed at 60000 whatever media is loaded.
            return 60000;
        }

        @Override
        public int getCurrentPosition() {
            return position;
        }

        @Override
        public void seekTo(int pos) {
            position = pos;
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }

        @Override
        public int getBufferPercentage() {
            return 100;
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getAudioSessionId() {
            return 0;
        }
    }

    /**
     * Assigned only in play(), so tearDown needs every test to call play first.
     */
    private Injector injector;
    private final SteeredKernel kernel = new SteeredKernel();
    private final BlockingQueue<String> statuses = new LinkedBlockingQueue<String>();

    @After
    public void tearDown() {
        injector.getInstance(MediaPlayingTimer.class).getLifecycle().destroy();
        injector.getInstance(HasPlayerThread.class).getPlayerThread().getLifecycle().destroy();
    }

    /**
     * Plays the playlist of the given SMIL clips through the player's own injector, with the
     * steered kernel handed in.
     */
    private void play(final String clips) throws Exception {
        // Built from the same player module the app uses, with the steered kernel as the video
        // implementation and null as the customer advertisers.
        injector = Guice.createInjector(new PlayerPresenterModule(new FrameLayout(RuntimeEnvironment.getApplication()),
                new VideoImplementationContainer(kernel), new CustomerAdvertiserImplementationsContainer(null)));
        injector.getInstance(PlayerState.class).getPlayerStateStatusHandler().addValueChangeHandler(new ValueChangeHandler<PlayerStateStatus>() {
            @Override
            public void onValueChange(ValueChangeEvent<PlayerStateStatus> event) {
                // Recorded as "STATE clipIndex", so a single string comparison checks both the
                // state and the clip.
                statuses.add(event.getValue().getState() + " " + event.getValue().getClipIndex());
            }
        });
        // The playlist is parsed here rather than fetched. The release URL only serves as a base
        // for resolving sources, and these srcs are absolute anyway.
        final Playlist playlist = new SmilPlaylistParser().parse("<smil><body><seq>" + clips + "</seq></body></smil>", "http://127.0.0.1/release");
        final PlaybackManager playbackManager = injector.getInstance(PlaybackManager.class);
        // play is submitted to the player thread rather than called from the test thread.
        injector.getInstance(HasPlayerThread.class).getPlayerThread().asExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                playbackManager.play(playlist);
            }
        });
    }

    /**
     * Drops intermediate statuses until release completion arrives, then expects it for clip 1
     * with the kernel paused.
     */
    private void awaitReleaseEnd() throws InterruptedException {
        // content comes back from the (empty) ad break after the end, paused, and the release ends
        String status;
        do {
            status = statuses.poll(10, TimeUnit.SECONDS);
        } while (status != null && !status.startsWith("RELEASE_PLAYBACK_COMPLETE"));
        assertEquals("RELEASE_PLAYBACK_COMPLETE 1", status);
        assertEquals(false, kernel.isPlaying());
    }

    @Test
    public void twoContentsPlayOneAfterTheOtherToTheEndOfTheRelease() throws Exception {
        play("<video src=\"http://127.0.0.1/feature.mp4\" clipBegin=\"0ms\" clipEnd=\"10000ms\" guid=\"g1\"/>"
                + "<video src=\"http://127.0.0.1/feature.mp4\" clipBegin=\"15000ms\" clipEnd=\"25000ms\" guid=\"g2\"/>");

        // PRE_PLAYBACK loads the first content's media; PLAYBACK starts it once it is prepared
        assertEquals("http://127.0.0.1/feature.mp4@0", kernel.loads.poll(10, TimeUnit.SECONDS));
        assertEquals("CONTENT_PLAYBACK_START 0", statuses.poll(15, TimeUnit.SECONDS));
        assertEquals(true, kernel.isPlaying());
        Thread.sleep(600); // the timer's ticks follow the media from where it starts
        // the customer's control now is the content control, in playlist positions
        kernel.position = 4000;
        Thread.sleep(600);
        // The first content starts at clipBegin 0, so media position 4000 is also playlist
        // position 4000.
        assertEquals(4000, injector.getInstance(MediaPlayerControlProxyAndroidImpl.class).getCurrentPosition());

        // 12000 is past the first content's clipEnd of 10000, which moves playback on to clip 1.
        kernel.position = 12000;
        assertEquals("CONTENT_PLAYBACK_START 1", statuses.poll(10, TimeUnit.SECONDS));
        // the media skips the part between the two contents
        for (long end = System.currentTimeMillis() + 5000; kernel.position != 15000 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        // The player seeks the kernel to clip 1's clipBegin of 15000. The loop above allowed up to
        // 5 seconds for that seek.
        assertEquals(15000, kernel.position);
        Thread.sleep(600);

        // 25500 is past the second content's clipEnd of 25000.
        kernel.position = 25500;
        assertEquals("CONTENT_PLAYBACK_COMPLETE 1", statuses.poll(10, TimeUnit.SECONDS));
        awaitReleaseEnd();
        // one media for both contents
        assertEquals(null, kernel.loads.poll());
    }

    @Test
    public void contentsOfTwoMediaLoadTheSecondWhenTheFirstEnds() throws Exception {
        play("<video src=\"http://127.0.0.1/a.mp4\" clipBegin=\"0ms\" clipEnd=\"10000ms\" guid=\"g1\"/>"
                + "<video src=\"http://127.0.0.1/b.mp4\" dur=\"30000ms\" guid=\"g2\"/>");

        assertEquals("http://127.0.0.1/a.mp4@0", kernel.loads.poll(10, TimeUnit.SECONDS));
        assertEquals("CONTENT_PLAYBACK_START 0", statuses.poll(15, TimeUnit.SECONDS));
        Thread.sleep(600);

        // 10500 is past a.mp4's clipEnd of 10000. Because clip 1 uses another media, the switch is
        // followed by a load of b.mp4 from 0.
        kernel.position = 10500;
        assertEquals("CONTENT_PLAYBACK_START 1", statuses.poll(10, TimeUnit.SECONDS));
        assertEquals("http://127.0.0.1/b.mp4@0", kernel.loads.poll(10, TimeUnit.SECONDS));
        Thread.sleep(600);
        // the second media goes on playing, and its positions follow the first content's
        assertEquals(true, kernel.isPlaying());
        kernel.position = 5000;
        Thread.sleep(600);
        // 5000 ms into b.mp4 reads as 10000 + 5000 = 15000, because the first content's 10000 ms
        // come before it in playlist positions.
        assertEquals(15000, injector.getInstance(MediaPlayerControlProxyAndroidImpl.class).getCurrentPosition());

        // 30500 is past b.mp4's dur of 30000.
        kernel.position = 30500;
        assertEquals("CONTENT_PLAYBACK_COMPLETE 1", statuses.poll(10, TimeUnit.SECONDS));
        awaitReleaseEnd();
    }
}
