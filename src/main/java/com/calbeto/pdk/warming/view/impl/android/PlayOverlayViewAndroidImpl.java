/*
 * Each show posts work to the main looper that builds the overlay on its first run and reuses it
 * afterwards, then makes it visible and raises it. hide only sets the overlay to GONE, so once
 * added it stays in the player view. Both go through the same Handler, so their effects land on
 * the UI thread in the order the calls were made, whatever thread makes them.
 */
package com.calbeto.pdk.warming.view.impl.android;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.event.HasValueChangeHandlersTrait;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.pdk.warming.view.api.shared.HasOverlayButtonValueChangeHandler;
import com.calbeto.pdk.warming.view.api.shared.OverlayButtonValue;
import com.calbeto.pdk.warming.view.api.shared.PlayOverlayView;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * A Play button centred over the player view; each press fires an OverlayButtonValue. The button
 * is made, shown and hidden on the UI thread.
 */
public class PlayOverlayViewAndroidImpl implements PlayOverlayView, HasOverlayButtonValueChangeHandler {
    private final ViewGroup playerView;
    /**
     * Posts run on the main thread's looper, the thread Android views must be touched from.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final HasValueChangeHandlers<OverlayButtonValue> overlayButtonValueChangeHandler = new HasValueChangeHandlersTrait<OverlayButtonValue>();
    /**
     * Null until the first show has run; read and written only inside posted runnables.
     */
    private FrameLayout overlay;

    @Inject
    public PlayOverlayViewAndroidImpl(@Named("playerView") final ViewGroup playerView) {
        this.playerView = playerView;
    }

    @Override
    public void show() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (overlay == null) {
                    final Button button = new Button(playerView.getContext());
                    button.setText("Play");
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            // Runs on the UI thread, where click listeners are called; one event
                            // per press.
                            overlayButtonValueChangeHandler.fireEvent(new ValueChangeEvent<OverlayButtonValue>(new OverlayButtonValue()));
                        }
                    });
                    // a layer over the whole player view, whatever its layout, that centres the button
                    overlay = new FrameLayout(playerView.getContext());
                    overlay.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                    playerView.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                }
                // Visibility is reset because an earlier hide left it GONE; bringToFront then
                // moves the overlay above any sibling added to the player view after it.
                overlay.setVisibility(View.VISIBLE);
                overlay.bringToFront();
            }
        });
    }

    @Override
    public void hide() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // A hide that runs before any show has nothing to hide and does nothing.
                if (overlay != null) {
                    overlay.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public HasValueChangeHandlers<OverlayButtonValue> getOverlayButtonValueChangeHandler() {
        return overlayButtonValueChangeHandler;
    }
}
