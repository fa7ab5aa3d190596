package com.calbeto.adk.example;

import android.content.Intent;
import android.net.Uri;

import com.calbeto.pdk.ads.api.AdvertiserImplementation;
import com.calbeto.pdk.ads.qa.AdvertiserImplementationHappyPathTestImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collection;
import java.util.Collections;

/**
 * Runs the example under Robolectric on the sample release served from 127.0.0.1, with the qa
 * happy-path advertiser handed in, and prints each event and error the example receives. Not a
 * test: run it by name (README).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private static final long RUN_LIMIT_MS = 60000;

    private static volatile boolean released;

    /**
     * The example, with the advertiser handed in and its lines printed.
     */
    public static class RunActivity extends ExampleActivity {
        @Override
        protected Collection<AdvertiserImplementation> getAdvertiserImplementations() {
            return Collections.<AdvertiserImplementation>singletonList(new AdvertiserImplementationHappyPathTestImpl(SampleRelease.AD_MS, this));
        }

        @Override
        protected void report(final String line) {
            System.out.println(line);
            if (line.startsWith("ReleaseEnd")) {
                released = true;
            }
        }
    }

    @Test
    public void run() throws Exception {
        final SampleRelease sampleRelease = new SampleRelease();
        sampleRelease.registerMedia();
        System.out.println("playing " + sampleRelease.getReleaseUrl());

        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sampleRelease.getReleaseUrl().toString()));
        final ActivityController<RunActivity> controller = Robolectric.buildActivity(RunActivity.class, intent).setup();

        final boolean played = new DevicePart(controller.get().getWindow().getDecorView()).runUntil(new DevicePart.Condition() {
            @Override
            public boolean isMet() {
                return released;
            }
        }, RUN_LIMIT_MS);
        System.out.println(played ? "release played" : "release did not end within " + RUN_LIMIT_MS + " ms");

        controller.pause().stop().destroy();
        sampleRelease.stop();
    }
}
