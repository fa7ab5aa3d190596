/*
 * Decides how the video view joins the player view. When the video implementation reports that it
 * needs attaching, the provider returns an attacher that adds that view as the first child of the
 * injected player ViewGroup; otherwise it returns one that does nothing. On the main thread the
 * view is attached at once. From any other thread the attach is posted to the player view, and the
 * caller blocks until it has run.
 */
package com.calbeto.adk.player.di;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calbeto.adk.player.controls.VideoImplementationWithControls;

import java.util.concurrent.Semaphore;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

public class CanAttachVideoImplementationProvider implements Provider<CanAttachVideoImplementation> {
    private final VideoImplementationWithControls videoImplementationWithControls;
    private final ViewGroup playerView;

    @Inject
    public CanAttachVideoImplementationProvider(
            VideoImplementationWithControls videoImplementationWithControls,
            @Named("playerView") ViewGroup playerView) {
        this.videoImplementationWithControls = videoImplementationWithControls;
        this.playerView = playerView;
    }

    @Override
    public CanAttachVideoImplementation get() {
        // Each call builds a new attacher, and the video view is read from the implementation at
        // that moment.
        if (videoImplementationWithControls.requiresAttach() == false) {
            return new CanAttachVideoImplementationNoOp();
        }
        else {
            return new CanAttachVideoImplementationDefaultImpl(
                    videoImplementationWithControls.asVideoImplementation().getView(), playerView);
        }
    }

// private

    private static class CanAttachVideoImplementationDefaultImpl implements CanAttachVideoImplementation {
        private final View videoImplementationView;
        private final ViewGroup playerView;

        private CanAttachVideoImplementationDefaultImpl(View videoImplementationView, ViewGroup playerView) {
            this.videoImplementationView = videoImplementationView;
            this.playerView = playerView;
        }

        @Override
        public void attach() {
            // On the main thread, posting and then waiting would block the very thread that must
            // run the post, so the view is attached directly.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                attachView(playerView, videoImplementationView);
            }
            else {
                // attach on the UI thread and block the caller until it is done
                final Semaphore attached = new Semaphore(0);
                // Runs on the UI thread no sooner than 100 ms from now, so an attach from another
                // thread always takes at least that long.
                playerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        attachView(playerView, videoImplementationView);
                        attached.release();
                    }
                }, 100);

                // The permit also counts when the attach ran before this wait. An interrupt does
                // not end the wait and is kept for the caller.
                attached.acquireUninterruptibly();
            }
        }
    }

    private static class CanAttachVideoImplementationNoOp implements CanAttachVideoImplementation {
        @Override
        public void attach() {

        }
    }

    private static void attachView(ViewGroup playerView, View videoImplementationView) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);

        // Index 0 makes the video view the first child, so it is drawn beneath the player view's
        // other children. The params fill the parent and center the view in it.
        playerView.addView(videoImplementationView, 0, lp);
    }
}
