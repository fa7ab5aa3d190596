package com.calbeto.pdk.state.impl.shared.ads.impl;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.calbeto.adk.player.di.AdvertiserImplementationsContainer;
import com.calbeto.adk.player.di.AdvertiserImplementationsContainerProvider;
import com.calbeto.adk.player.di.CustomerAdvertiserImplementationsContainer;
import com.calbeto.adk.player.di.HasAdMediaPlayerControlsProvider;
import com.calbeto.adk.player.di.HasAdvertiserImplementationsProvider;
import com.calbeto.adk.player.thread.api.HasPlayerThread;
import com.calbeto.adk.player.thread.impl.HasPlayerThreadDefaultImpl;
import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.event.HasValueChangeHandlersTrait;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.ads.api.AdvertiserImplementation;
import com.calbeto.pdk.ads.qa.AdvertiserImplementationFailureTestImpl;
import com.calbeto.pdk.ads.qa.AdvertiserImplementationHappyPathTestImpl;
import com.calbeto.pdk.ads.qa.AdvertiserImplementationTestImpl;
import com.calbeto.pdk.error.impl.HasPlayerExceptionListenerDefaultImpl;
import com.calbeto.pdk.smil.api.shared.data.BaseClip;
import com.calbeto.pdk.smil.api.shared.data.Clip;
import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.pdk.state.api.CustomerMediaControllerRequest;
import com.calbeto.pdk.state.api.MediaPlayerControlProxy;
import com.calbeto.pdk.state.api.event.AdGroupFinish;
import com.calbeto.pdk.state.impl.android.ads.AsyncRunnerAndroidImpl;
import com.calbeto.pdk.state.impl.android.ads.ControlAdPlaybackAndroidImpl;
import com.calbeto.pdk.state.impl.shared.ads.AdController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ad controller joined as the player's injector joins it: the advertisers wrapped onto the
 * player thread, the ad control started on the UI thread of the activity hosting the player view.
 */
@RunWith(RobolectricTestRunner.class)
public class AdControllerImplTest {

    private static final MediaPlayerControlProxy.PlayerType AD = MediaPlayerControlProxy.PlayerType.AD;

    /**
     * A copy-on-write list, so calls recorded on another thread can be read safely by the test
     * thread.
     */
    private final List<String> proxyCalls = new CopyOnWriteArrayList<String>();
    /**
     * Atomic, so increments from the handler's thread are visible to the polling test thread.
     */
    private final AtomicInteger adGroupFinishes = new AtomicInteger();
    private final HasPlayerThread hasPlayerThread = new HasPlayerThreadDefaultImpl();
    private Activity activity;

    /**
     * switchPlayerType is recorded as the type's name and setAdMediaControllerId as the id itself.
     * A pod that plays therefore shows the advertiser id first, then AD.
     */
    private final MediaPlayerControlProxy proxy = new MediaPlayerControlProxy() {
        private final HasValueChangeHandlers<CustomerMediaControllerRequest> requests = new HasValueChangeHandlersTrait<CustomerMediaControllerRequest>();

        @Override
        public void switchPlayerType(final PlayerType type) {
            proxyCalls.add(type.name());
        }

        @Override
        public void setAdMediaControllerId(final String adMediaControllerId) {
            proxyCalls.add(adMediaControllerId);
        }

        @Override
        public HasValueChangeHandlers<CustomerMediaControllerRequest> getCustomerMediaControllerRequestHandler() {
            return requests;
        }
    };

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the views built on it
        // belong to a live activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        hasPlayerThread.getPlayerThread().getLifecycle().destroy();
    }

    @Test
    public void prerollPodPlaysThroughHappyPathAdvertiserAndEndsInAdGroupFinish() {
        // The test later expects the advertiser's media position to reach at least the 300 passed
        // here.
        final AdvertiserImplementationHappyPathTestImpl advertiser = new AdvertiserImplementationHappyPathTestImpl(300, activity);
        final AdController adController = adController(advertiser);

        // Clip 0 is an ad and clip 1 is content, so a pod stands before chapter 1.
        adController.onPlay(playlist(true, false));
        assertTrue(adController.hasAds(1));
        // Entering chapter 1 starts the pod: the controller sets the advertiser's control id, then
        // switches the proxy to AD.
        adController.onChapterChange(1);

        assertEquals(Arrays.asList(advertiser.getId(), AD.name()), proxyCalls);
        awaitAdGroupFinishes(1);
        assertTrue(advertiser.asAdMediaPlayerControl().getCurrentPosition() >= 300);
        // A pod that has played is consumed, so chapter 1 reports no ads afterwards.
        assertFalse(adController.hasAds(1));
    }

    @Test
    public void advertiserErrorEndsThePod() {
        final AdvertiserImplementationFailureTestImpl advertiser = new AdvertiserImplementationFailureTestImpl(400, activity);
        final AdController adController = adController(advertiser);

        adController.onPlay(playlist(true, false));
        adController.onChapterChange(1);

        assertEquals(Arrays.asList(advertiser.getId(), AD.name()), proxyCalls);
        awaitAdGroupFinishes(1);
    }

    @Test
    public void playlistWithoutAdClipsNeverSwitchesToTheAdControl() {
        final AdvertiserImplementationTestImpl advertiser = new AdvertiserImplementationTestImpl();
        // The recording wrapper logs each call and delegates to the happy-path advertiser.
        advertiser.setInjectedImplementation(new AdvertiserImplementationHappyPathTestImpl(300, activity));
        final AdController adController = adController(advertiser);

        adController.onPlay(playlist(false, false));
        assertFalse(adController.hasAds(0));
        assertFalse(adController.hasAds(1));
        // With no ad clips, onFinish still gives exactly one ad group finish, the proxy is never
        // touched, and the advertiser sees only prepareAds.
        adController.onFinish();

        assertEquals(1, adGroupFinishes.get());
        assertEquals(Collections.emptyList(), proxyCalls);
        assertArrayEquals(new String[]{"prepareAds"}, advertiser.getLog());
    }

    @Test
    public void podsStandBeforeTheFollowingContentPlayOnceAndComeBackWithTheNextPlay() {
        // the recording advertiser's default delegate takes no clip
        final AdController adController = adController(new AdvertiserImplementationTestImpl());
        // Indexes 0, 1, 4 and 6 are ads. The pods stand before the next content: ads 0 and 1
        // before 2, and ad 4 before 5. Contents 0 and 3 have no pod in front of them.
        final Playlist playlist = playlist(true, true, false, false, true, false, true);

        adController.onPlay(playlist);
        assertFalse(adController.hasAds(0));
        assertTrue(adController.hasAds(2));
        assertFalse(adController.hasAds(3));
        assertTrue(adController.hasAds(5));

        // Entering chapter 2 finishes its pod at once, with one finish and no proxy call, and the
        // pod is then consumed.
        adController.onChapterChange(2);
        assertEquals(1, adGroupFinishes.get());
        assertEquals(Collections.emptyList(), proxyCalls);
        assertFalse(adController.hasAds(2));

        // Calling onPlay again with the same playlist brings the pod at 2 back.
        adController.onPlay(playlist);
        assertTrue(adController.hasAds(2));
    }

    @Test
    public void postrollPlaysOnFinishAndLaterPodEventsAreIgnored() throws Exception {
        final AdvertiserImplementationTestImpl advertiser = new AdvertiserImplementationTestImpl();
        advertiser.setInjectedImplementation(new AdvertiserImplementationHappyPathTestImpl(100, activity));
        final AdController adController = adController(advertiser);

        // Content then ad, so the ad is a postroll. There is no pod before chapter 0, and the
        // postroll plays on onFinish.
        adController.onPlay(playlist(false, true));
        assertFalse(adController.hasAds(0));
        adController.onFinish();
        assertEquals(Arrays.asList(advertiser.getId(), AD.name()), proxyCalls);
        awaitAdGroupFinishes(1);

        // A pod end fired after the postroll has already finished must not add a second finish.
        advertiser.fireOnAdPodEnd(null);
        // This empty task runs after anything already queued on the player thread, so work the
        // event put there has finished before the count is read.
        hasPlayerThread.getPlayerThread().asExecutorService().submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(5, TimeUnit.SECONDS);
        assertEquals(1, adGroupFinishes.get());
        // The log holds prepareAds and a single preload, and nothing more after the ignored event.
        assertArrayEquals(new String[]{"prepareAds", "preloadPod 1"}, advertiser.getLog());
    }

    @Test
    public void podNotPreloadedFinishesAtOnceWithoutTheAdControl() {
        final AdvertiserImplementationTestImpl advertiser = new AdvertiserImplementationTestImpl();
        advertiser.setInjectedImplementation(new AdvertiserImplementationHappyPathTestImpl(100, activity));
        // With waitForPluginEvents false, entering chapter 1 must finish the pod synchronously and
        // never switch the proxy, as the immediate assertions below require.
        advertiser.setWaitForPluginEvents(false);
        final AdController adController = adController(advertiser);

        adController.onPlay(playlist(true, false));
        adController.onChapterChange(1);

        assertEquals(1, adGroupFinishes.get());
        assertEquals(Collections.emptyList(), proxyCalls);
    }

    /**
     * Wires the single advertiser as the player's providers do: the customer container becomes the
     * advertiser container, and the advertisers are wrapped onto the player thread with a default
     * exception listener. The ad media controls come from the same container, and async work goes
     * through a runner built on a view of the test activity.
     */
    private AdController adController(final AdvertiserImplementation advertiser) {
        final FrameLayout playerView = new FrameLayout(activity);
        final List<AdvertiserImplementation> advertisers = new ArrayList<AdvertiserImplementation>();
        advertisers.add(advertiser);
        final AdvertiserImplementationsContainer container =
                new AdvertiserImplementationsContainerProvider(new CustomerAdvertiserImplementationsContainer(advertisers)).get();
        final AdController adController = new AdControllerImpl(
                new HasAdvertiserImplementationsProvider(container, hasPlayerThread, new HasPlayerExceptionListenerDefaultImpl()).get(),
                proxy,
                new ControlAdPlaybackAndroidImpl(new HasAdMediaPlayerControlsProvider(container).get()),
                new AsyncRunnerAndroidImpl(playerView));
        adController.getAdGroupFinishHandler().addValueChangeHandler(new ValueChangeHandler<AdGroupFinish>() {
            @Override
            public void onValueChange(final ValueChangeEvent<AdGroupFinish> event) {
                // Only the count is kept, and tests compare it with the number of pods or finishes
                // they expect.
                adGroupFinishes.incrementAndGet();
            }
        });
        return adController;
    }

    /**
     * Each clip gets a base clip carrying its ad flag and its position as SMIL index. No URLs or
     * times are set, because only the ad layout matters to the controller here.
     */
    private static Playlist playlist(final boolean... isAd) {
        final Playlist playlist = new Playlist();
        for (int i = 0; i < isAd.length; i++) {
            final BaseClip baseClip = new BaseClip();
            baseClip.setAd(isAd[i]);
            baseClip.setSmilIndex(i);
            final Clip clip = new Clip();
            clip.setBaseClip(baseClip);
            playlist.addClip(clip);
        }
        return playlist;
    }

    /**
     * Polls for up to 10 seconds. Each pass idles the main looper so that tasks posted to the UI
     * thread run, since Robolectric otherwise leaves them queued while the test thread waits. If
     * the count is still short at the deadline, the assertion fails.
     */
    private void awaitAdGroupFinishes(final int count) {
        final long deadline = System.currentTimeMillis() + 10000;
        while (adGroupFinishes.get() < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertEquals(count, adGroupFinishes.get());
    }
}
