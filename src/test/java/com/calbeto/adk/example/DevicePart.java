package com.calbeto.adk.example;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a device does for the player under Robolectric: it keeps the main looper's clock (and with
 * it the media players) moving along with the player's real-time threads, and creates the surface
 * of each SurfaceView put on screen.
 */
public class DevicePart {
    public interface Condition {
        boolean isMet();
    }

    private final View screen;
    private final Map<SurfaceHolder, Set<SurfaceHolder.Callback>> created = new IdentityHashMap<SurfaceHolder, Set<SurfaceHolder.Callback>>();

    public DevicePart(final View screen) {
        this.screen = screen;
    }

    /**
     * Runs the device until the condition is met or the limit has passed; true if it was met.
     */
    public boolean runUntil(final Condition condition, final long limitMs) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + limitMs;
        while (!condition.isMet()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            step();
        }
        return true;
    }

    public void run(final long ms) throws InterruptedException {
        final long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private void step() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        createSurfaces(screen);
    }

    private void createSurfaces(final View view) {
        if (view instanceof SurfaceView) {
            final ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            if (!created.containsKey(holder)) {
                created.put(holder, Collections.newSetFromMap(new IdentityHashMap<SurfaceHolder.Callback, Boolean>()));
            }
            for (final SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
                if (created.get(holder).add(callback)) {
                    callback.surfaceCreated(holder);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
