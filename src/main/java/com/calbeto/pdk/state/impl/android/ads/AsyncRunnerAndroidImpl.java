/*
 * Runs AdControllerImpl callbacks on the Android main thread: run looks up the main Looper through
 * the injected player view's Activity and posts the callback there, so it runs later rather than
 * inside the caller.
 */
package com.calbeto.pdk.state.impl.android.ads;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;

import com.calbeto.pdk.state.impl.shared.ads.impl.AdControllerImpl;

import javax.inject.Inject;
import javax.inject.Named;

public class AsyncRunnerAndroidImpl implements AdControllerImpl.AsyncRunner {

    private final ViewGroup playerView;

    @Inject
    public AsyncRunnerAndroidImpl(@Named("playerView") ViewGroup playerView) {
        this.playerView = playerView;
    }

    @Override
    public void run(final AdControllerImpl.AsyncRunner.AsyncRunnable asyncRunnable) {
        // The cast requires the player view's context to be an Activity; any other context throws
        // ClassCastException.
        Activity activity = (Activity)playerView.getContext();
        Handler handler = new Handler(activity.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                asyncRunnable.run();
            }
        });
    }
}
