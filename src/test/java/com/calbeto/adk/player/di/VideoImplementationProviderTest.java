package com.calbeto.adk.player.di;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.calbeto.adk.player.controls.VideoImplementationWithControls;
import com.calbeto.adk.player.thread.impl.HasPlayerThreadDefaultImpl;
import com.calbeto.adk.videokernel.api.VideoImplementation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.URL;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoImplementationProviderTest {
    private static final String CLIP = "http://media.invalid/clip.mp4";

    private final HasPlayerThreadDefaultImpl hasPlayerThread = new HasPlayerThreadDefaultImpl();
    private VideoImplementation kernel;

    @After
    public void tearDown() throws InterruptedException {
        // the kernel's destroy waits for its worker, which may be waiting for the main looper
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                kernel.getLifecycle().destroy();
                hasPlayerThread.getPlayerThread().getLifecycle().destroy();
            }
        });
        thread.start();
        final long deadline = System.currentTimeMillis() + 10000;
        while (thread.isAlive() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(5);
        }
    }

    /**
     * The default kernel binds its surface through a posted runnable; only when the provider runs
     * it does the kernel leave building and reach playing, where a hide request shrinks the view.
     */
    @Test
    public void theDefaultKernelGetsItsSurfaceAndReachesPlaying() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(10000, 100));
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FrameLayout playerView = new FrameLayout(activity);
        activity.setContentView(playerView);
        kernel = new VideoImplementationProvider(
                new VideoImplementationWithControlsProvider(new VideoImplementationContainer(null), playerView).get(),
                hasPlayerThread).get();

        kernel.loadMedia(new URL(CLIP), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        kernel.asMediaPlayerControl().start();
        final long deadline = System.currentTimeMillis() + 5000;
        while (playerView.getChildCount() == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        final SurfaceView surfaceView = (SurfaceView) playerView.getChildAt(0);
        // the device creates the surface once the view is laid out
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surfaceView.getHolder());
        }

        while (surfaceView.getLayoutParams().width != 1 && System.currentTimeMillis() < deadline + 5000) {
            // the timer's ticks, and a hide request that only counts once playing
            kernel.asTimerUpdater().update(-1L);
            kernel.asCanShowVideo().hide();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        assertEquals(1, surfaceView.getLayoutParams().width);
        assertEquals(1, surfaceView.getLayoutParams().height);
    }

    /**
     * Off the main thread the provider has the main looper build the kernel and waits for it,
     * also when the build has run before the caller comes to wait.
     */
    @Test
    public void offTheMainThreadTheKernelIsHandedOnAlsoWhenItWasBuiltBeforeTheWait() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FrameLayout playerView = new FrameLayout(activity);
        activity.setContentView(playerView);
        final VideoImplementationWithControlsProvider provider =
                new VideoImplementationWithControlsProvider(new VideoImplementationContainer(null), playerView);
        final AtomicReference<VideoImplementationWithControls> built = new AtomicReference<VideoImplementationWithControls>();
        final Thread caller = new Thread(new Runnable() {
            @Override
            public void run() {
                built.set(provider.get());
            }
        });

        // a caller that waits on the provider's monitor is held at its entry until the build has run
        synchronized (provider) {
            caller.start();
            // the caller has posted the build and waits, for the monitor or for the build
            while (caller.getState() != Thread.State.BLOCKED && caller.getState() != Thread.State.WAITING) {
                Thread.sleep(5);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        caller.join(5000);

        assertFalse(caller.isAlive());
        kernel = built.get().asVideoImplementation();
        assertNotNull(kernel);
    }
}
