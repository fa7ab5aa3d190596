/*
 * Changes the visibility of the injected player view by posting the change to a handler on the
 * main looper, so show and hide may be called from any thread; the view changes later, in the
 * order the calls were posted.
 */
package com.calbeto.pdk.state.impl.android;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.calbeto.pdk.state.api.CanShowPlayer;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Shows and hides the player view on the UI thread.
 */
public class CanShowPlayerAndroidImpl implements CanShowPlayer {
    private final ViewGroup playerView;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    @Inject
    public CanShowPlayerAndroidImpl(@Named("playerView") final ViewGroup playerView) {
        this.playerView = playerView;
    }

    @Override
    public void show() {
        setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        setVisibility(View.INVISIBLE);
    }

    /**
     * Hide uses INVISIBLE rather than GONE, so the hidden view keeps its place in the layout.
     */
    private void setVisibility(final int visibility) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                playerView.setVisibility(visibility);
            }
        });
    }
}
