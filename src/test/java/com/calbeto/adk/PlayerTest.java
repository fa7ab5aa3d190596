/*
 * Exercises Player end to end under Robolectric and checks the events and errors it reports for a
 * sample release. setUp puts a FrameLayout on screen in an activity and wraps it in a DevicePart,
 * which keeps the main looper and surfaces moving. Each test builds a Player on that layout and
 * passes it through listenTo, which records every event as a short string and every error. The
 * test then pumps the device with await until an expected event appears, within LIMIT_MS of
 * wall-clock time. Sequence assertions compare events after withoutRepeats has collapsed runs of
 * the same entry.
 */
package com.calbeto.adk;

import android.app.Activity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calbeto.adk.example.DevicePart;
import com.calbeto.adk.example.SampleRelease;
import com.calbeto.adk.player.event.api.data.MediaEndEvent;
import com.calbeto.adk.player.event.api.data.MediaPauseEvent;
import com.calbeto.adk.player.event.api.data.MediaPlayingEvent;
import com.calbeto.adk.player.event.api.data.MediaSeekEvent;
import com.calbeto.adk.player.event.api.data.MediaStartEvent;
import com.calbeto.adk.player.event.api.data.MediaUnPauseEvent;
import com.calbeto.adk.player.event.api.data.ReleaseEndEvent;
import com.calbeto.adk.player.event.api.data.ReleaseStartEvent;
import com.calbeto.pdk.ads.api.AdErrorException;
import com.calbeto.pdk.ads.api.AdvertiserImplementation;
import com.calbeto.pdk.ads.qa.AdvertiserImplementationFailureTestImpl;
import com.calbeto.pdk.ads.qa.AdvertiserImplementationHappyPathTestImpl;
import com.calbeto.pdk.smil.api.shared.data.Clip;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Every job of the player, end to end through Player as a caller uses it, on the sample release
 * served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Wall-clock limit in milliseconds for every wait on the device, measured by DevicePart with
     * System.currentTimeMillis.
     */
    private static final long LIMIT_MS = 30000;

    /**
     * Synchronized because listeners add from player threads while the test thread reads.
     * Iteration still needs the list's own lock, which withoutRepeats takes.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Errors in the order the player reported them; several tests assert on its size right after a
     * call, with no wait.
     */
    private final List<PlayerError> errors = Collections.synchronizedList(new ArrayList<PlayerError>());
    private SampleRelease sampleRelease;
    private Activity activity;
    private FrameLayout playerView;
    private DevicePart device;
    private Player player;

    @Before
    public void setUp() throws Exception {
        sampleRelease = new SampleRelease();
        // The sample release's media are registered before any player is built, so each test
        // starts from the same content.
        sampleRelease.registerMedia();
        // on screen, as the kernel posts its view work to the player view
        activity = Robolectric.setupActivity(Activity.class);
        playerView = new FrameLayout(activity);
        activity.setContentView(playerView);
        // The DevicePart watches this same layout, so surfaces of views the player adds to it get
        // created.
        device = new DevicePart(playerView);
    }

    @After
    public void tearDown() {
        if (player != null) {
            // Only destroyed when a test got as far as building a player.
            player.getLifecycle().destroy();
        }
        sampleRelease.stop();
    }

    @Test
    public void playerPutsTheKernelViewInItsViewGroup() throws Exception {
        // No advertisers, so only content events are expected.
        player = listenTo(new Player(playerView));

        player.playReleaseUrl(sampleRelease.getReleaseUrl());

        await("MediaStart content1");
        // the kernel builds its view through the UI thread, beside the start of the media
        assertTrue(device.runUntil(new DevicePart.Condition() {
            @Override
            public boolean isMet() {
                // The kernel's SurfaceView must be the layout's first child; a SurfaceView placed
                // anywhere else does not pass.
                return playerView.getChildAt(0) instanceof SurfaceView;
            }
        }, LIMIT_MS));
    }

    @Test
    public void playReleaseUrlPlaysTheClipsInSequence() throws Exception {
        player = listenTo(new Player(playerView));

        player.playReleaseUrl(sampleRelease.getReleaseUrl());

        await("ReleaseEnd");
        // Two contents play back to back. A run of identical entries such as repeated MediaPlaying
        // counts once, so this checks order and not how often an event repeats.
        assertEquals("[ReleaseStart, MediaStart content1, MediaPlaying, MediaEnd content1, MediaStart content2, MediaPlaying, MediaEnd content2, ReleaseEnd]",
                withoutRepeats(events).toString());
        // An error between the events fails the test even when the sequence matches.
        assertEquals(0, errors.size());
    }

    @Test
    public void loadReleaseUrlShowsThePosterAndPlayThenStartPlays() throws Exception {
        player = listenTo(new Player(playerView));

        // Load only prepares: it shows the poster and the button but must not start the release.
        player.loadReleaseUrl(sampleRelease.getReleaseUrl());

        assertTrue(device.runUntil(new DevicePart.Condition() {
            @Override
            public boolean isMet() {
                final ImageView poster = find(playerView, ImageView.class);
                // A non-null drawable means the poster image has been loaded, not just the
                // ImageView added.
                return poster != null && poster.isShown() && poster.getDrawable() != null;
            }
        }, LIMIT_MS));
        // find searches depth first and returns the first Button, which here is the overlay's Play
        // button.
        final Button play = find(playerView, Button.class);
        assertTrue(play.isShown());
        assertEquals("Play", play.getText().toString());
        // Still no events at all, not even ReleaseStart, until playback is started.
        assertEquals(0, events.size());

        // Starting through the MediaPlayerControl view of the player is what leaves the warming
        // state.
        player.asMediaPlayerControl().start();

        await("MediaStart content1");
        // ReleaseStart must come first, before any media event.
        assertEquals("ReleaseStart", events.get(0));
        // Both the poster and the button are hidden once content starts.
        assertFalse(find(playerView, ImageView.class).isShown());
        assertFalse(play.isShown());
    }

    @Test
    public void mediaPlayerControlPausesStartsAndSeeksTheContent() throws Exception {
        player = listenTo(new Player(playerView));
        player.playReleaseUrl(sampleRelease.getReleaseUrl());
        await("MediaPlaying");
        // the pause dispatcher hears the content start only after MediaStart and MediaPlaying have
        // been fired, and drops a pause that comes before it; the content plays on first
        assertTrue(device.runUntil(new DevicePart.Condition() {
            @Override
            public boolean isMet() {
                // Positive only once the content is actually moving, past the point where the
                // pause would be dropped.
                return player.asMediaPlayerControl().getCurrentPosition() > 0;
            }
        }, LIMIT_MS));

        player.asMediaPlayerControl().pause();
        await("MediaPause content1");
        // isPlaying must already be false once the pause event has been heard.
        assertFalse(player.asMediaPlayerControl().isPlaying());

        player.asMediaPlayerControl().start();
        await("MediaUnPause content1");

        // Half a second before the first content's end, so the seek lands near a media boundary.
        player.asMediaPlayerControl().seekTo(SampleRelease.CONTENT_MS - 500);
        await("MediaSeek");
        // The reported position must already reflect the seek target when MediaSeek has arrived.
        assertTrue(player.asMediaPlayerControl().getCurrentPosition() >= SampleRelease.CONTENT_MS - 500);
        assertEquals(0, errors.size());
    }

    @Test
    public void aUriThatIsNoUrlReachesTheErrorListener() throws Exception {
        player = listenTo(new Player(playerView));

        // An opaque URN has no URL form, so playReleaseUrl cannot fetch it.
        player.playReleaseUrl(new URI("urn:release:1"));

        // Checked straight after the call with no device pumping, so the error must reach
        // listeners before playReleaseUrl returns.
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getPlayerException().getMessage().contains("cannot be converted to URL"));
        // The error names the player that raised it.
        assertEquals(player, errors.get(0).getPlayer());
    }

    @Test
    public void anAdvertiserPlaysItsPrerollBeforeContentAndReportsItsError() throws Exception {
        // An advertiser whose ad of AD_MS fails, to show the release carries on after an ad error.
        final Collection<AdvertiserImplementation> advertisers = Collections.<AdvertiserImplementation>singletonList(
                new AdvertiserImplementationFailureTestImpl(SampleRelease.AD_MS, activity));
        player = listenTo(new Player(playerView, advertisers));

        player.playReleaseUrl(sampleRelease.getReleaseUrl());

        await("MediaStart content1");
        // The ad still starts ahead of the content, and its failure does not stop content1 from
        // starting.
        assertEquals("[ReleaseStart, MediaStart ad, MediaStart content1]", withoutRepeats(events).toString());
        assertEquals(1, errors.size());
        // The advertiser's failure comes through wrapped, with the AdErrorException as the cause.
        assertTrue(errors.get(0).getPlayerException().getCause() instanceof AdErrorException);
    }

    @Test
    public void adPodsPlayBeforeBetweenAndAfterTheContentsWhileTheContentWaits() throws Exception {
        // pods that last longer than a content, which must not play under them
        final Collection<AdvertiserImplementation> advertisers = Collections.<AdvertiserImplementation>singletonList(
                new AdvertiserImplementationHappyPathTestImpl(SampleRelease.CONTENT_MS + SampleRelease.AD_MS, activity));
        // Each pod lasts CONTENT_MS + AD_MS, longer than a whole content. If content played under
        // a pod, a content's events would show up before that pod's MediaEnd.
        player = listenTo(new Player(playerView, advertisers));

        // The midroll form of the sample release, with ad slots before, between and after the two
        // contents.
        player.playReleaseUrl(sampleRelease.getReleaseUrl("midroll"));

        await("ReleaseEnd");
        // Every MediaStart ad is closed by MediaEnd ad before the next content starts, which holds
        // each content back until its pod is done.
        assertEquals("[ReleaseStart, MediaStart ad, MediaEnd ad, MediaStart content1, MediaPlaying, MediaEnd content1, "
                        + "MediaStart ad, MediaEnd ad, MediaStart content2, MediaPlaying, MediaEnd content2, MediaStart ad, MediaEnd ad, ReleaseEnd]",
                withoutRepeats(events).toString());
        assertEquals(0, errors.size());
    }

    @Test
    public void chaptersOfOneMediaEachEndBeforeTheNextStarts() throws Exception {
        player = listenTo(new Player(playerView));

        // The chapters form: one media, content3, split into two chapters.
        player.playReleaseUrl(sampleRelease.getReleaseUrl("chapters"));

        await("ReleaseEnd");
        // content3 appears twice, each time ending before it starts again, so chapters of one
        // media are reported as separate media.
        assertEquals("[ReleaseStart, MediaStart content3, MediaPlaying, MediaEnd content3, MediaStart content3, MediaPlaying, MediaEnd content3, ReleaseEnd]",
                withoutRepeats(events).toString());
    }

    @Test
    public void mediaPlayerControlSeeksAcrossMediaOnTheReleaseScale() throws Exception {
        player = listenTo(new Player(playerView));
        player.playReleaseUrl(sampleRelease.getReleaseUrl());
        await("MediaPlaying");
        // The duration spans both contents, so positions use the whole release's timeline and not
        // the current media's.
        assertEquals(2 * SampleRelease.CONTENT_MS, player.asMediaPlayerControl().getDuration());

        // to the start of the second content's media, then into the first one's
        seekAndAwaitPlaying(SampleRelease.CONTENT_MS);
        // A target of CONTENT_MS is the first moment of the second content.
        assertTrue(player.asMediaPlayerControl().getCurrentPosition() >= SampleRelease.CONTENT_MS);

        // 500 ms into the release lies in the first content, so this seeks back across the
        // boundary.
        seekAndAwaitPlaying(500);
        // Below CONTENT_MS means playback really moved back into the first content.
        assertTrue(player.asMediaPlayerControl().getCurrentPosition() < SampleRelease.CONTENT_MS);
        assertEquals(0, errors.size());
    }

    /**
     * Waits for a MediaSeek and then for a MediaPlaying that comes after it.
     */
    private void seekAndAwaitPlaying(final int position) throws InterruptedException {
        // Clears first, so a MediaSeek from an earlier seek cannot satisfy the wait.
        events.clear();
        player.asMediaPlayerControl().seekTo(position);
        await("MediaSeek");
        // Clears again, so only a MediaPlaying fired after the seek counts, not one from before
        // it.
        events.clear();
        await("MediaPlaying");
    }

    @Test
    public void destroyStopsThePlayerAndLaterPlaysReportTheShutDown() throws Exception {
        // The player view holds what is posted to it, so destroy comes while the kernel waits for
        // the UI thread to build its view.
        final List<Runnable> posted = Collections.synchronizedList(new ArrayList<Runnable>());
        // post only collects the work, so the kernel's view building waits until the test runs it
        // by hand.
        playerView = new FrameLayout(activity) {
            @Override
            public boolean post(final Runnable action) {
                return posted.add(action);
            }
        };
        activity.setContentView(playerView);
        device = new DevicePart(playerView);
        player = listenTo(new Player(playerView));
        player.playReleaseUrl(sampleRelease.getReleaseUrl());
        // Waits until the player has posted its first piece of view work to the layout.
        assertTrue(device.runUntil(new DevicePart.Condition() {
            @Override
            public boolean isMet() {
                return !posted.isEmpty();
            }
        }, LIMIT_MS));

        // Destroys while that work is still held, so the shutdown meets a kernel halfway through
        // building its view.
        player.getLifecycle().destroy();
        // Runs the held work only after destroy, as a UI thread would when it caught up.
        posted.get(0).run();
        events.clear();
        // Pumps the device for a second; a player still alive would report events in that time.
        device.run(1000);

        assertEquals(0, events.size());
        // The late view work must not have added a SurfaceView after destroy.
        assertEquals(null, find(playerView, SurfaceView.class));
        // A second play on the destroyed player must not run.
        player.playReleaseUrl(sampleRelease.getReleaseUrl());
        // It is reported to the error listener at once, before playReleaseUrl returns.
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getPlayerException().getMessage().contains("player thread is shut down"));
    }

    /**
     * Returns the same player so a test can register listeners and assign it in one statement.
     */
    private Player listenTo(final Player player) {
        player.addErrorListener(new Player.ErrorListener() {
            @Override
            public void onError(final PlayerError playerError) {
                errors.add(playerError);
            }
        });
        player.asEventDispatcher().addEventListener(ReleaseStartEvent.TYPE, new ReleaseStartEvent.Handler() {
            @Override
            public void onReleaseStart(final ReleaseStartEvent event) {
                events.add("ReleaseStart");
            }
        });
        player.asEventDispatcher().addEventListener(MediaStartEvent.TYPE, new MediaStartEvent.Handler() {
            @Override
            public void onMediaStart(final MediaStartEvent event) {
                events.add("MediaStart " + name(event.getClip()));
            }
        });
        player.asEventDispatcher().addEventListener(MediaPlayingEvent.TYPE, new MediaPlayingEvent.Handler() {
            @Override
            public void onMediaPlaying(final MediaPlayingEvent event) {
                events.add("MediaPlaying");
            }
        });
        player.asEventDispatcher().addEventListener(MediaPauseEvent.TYPE, new MediaPauseEvent.Handler() {
            @Override
            public void onMediaPause(final MediaPauseEvent event) {
                events.add("MediaPause " + name(event.getClip()));
            }
        });
        player.asEventDispatcher().addEventListener(MediaUnPauseEvent.TYPE, new MediaUnPauseEvent.Handler() {
            @Override
            public void onMediaUnPause(final MediaUnPauseEvent event) {
                events.add("MediaUnPause " + name(event.getClip()));
            }
        });
        player.asEventDispatcher().addEventListener(MediaSeekEvent.TYPE, new MediaSeekEvent.Handler() {
            @Override
            public void onMediaSeek(final MediaSeekEvent event) {
                events.add("MediaSeek");
            }
        });
        player.asEventDispatcher().addEventListener(MediaEndEvent.TYPE, new MediaEndEvent.Handler() {
            @Override
            public void onMediaEnd(final MediaEndEvent event) {
                events.add("MediaEnd " + name(event.getClip()));
            }
        });
        player.asEventDispatcher().addEventListener(ReleaseEndEvent.TYPE, new ReleaseEndEvent.Handler() {
            @Override
            public void onReleaseEnd(final ReleaseEndEvent event) {
                events.add("ReleaseEnd");
            }
        });
        return player;
    }

    /**
     * An ad clip of the qa advertisers is null; content clips are named by their file.
     */
    private static String name(final Clip clip) {
        if (clip == null || clip.isAd()) {
            return "ad";
        }
        // Keeps the text after the last slash and drops .mp4, so a URL ending in
        // media/content1.mp4 is named content1.
        return clip.getURL().substring(clip.getURL().lastIndexOf('/') + 1).replace(".mp4", "");
    }

    private void await(final String event) throws InterruptedException {
        // Pumps the device until the event has been recorded at least once, at any position in the
        // list.
        final boolean met = device.runUntil(new DevicePart.Condition() {
            @Override
            public boolean isMet() {
                return events.contains(event);
            }
        }, LIMIT_MS);
        // On a timeout the message lists what did arrive, to show where the sequence stopped.
        assertTrue("no " + event + " in " + events, met);
    }

    private static List<String> withoutRepeats(final List<String> events) {
        final List<String> result = new ArrayList<String>();
        synchronized (events) {
            for (final String event : events) {
                // Keeps an entry only when it differs from the one before, so [A, A, B, A] becomes
                // [A, B, A]: runs collapse, returns do not.
                if (result.isEmpty() || !result.get(result.size() - 1).equals(event)) {
                    result.add(event);
                }
            }
        }
        return result;
    }

    /**
     * Depth-first, pre-order search: the view itself is checked before its children. Null when
     * nothing matches.
     */
    private static <V extends View> V find(final View view, final Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
