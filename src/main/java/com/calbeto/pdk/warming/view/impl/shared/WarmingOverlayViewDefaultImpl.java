/*
 * Presents a poster image with a Play overlay on top and turns presses of the overlay's button
 * into callbacks. The poster view, the overlay view and the button's handler source are injected
 * once and kept for the object's lifetime. Each method forwards to one of them. The two combined
 * calls keep a fixed order: the image goes up before the button and comes down after it.
 */
package com.calbeto.pdk.warming.view.impl.shared;

import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.warming.view.api.shared.HasOverlayButtonValueChangeHandler;
import com.calbeto.pdk.warming.view.api.shared.OverlayButtonValue;
import com.calbeto.pdk.warming.view.api.shared.PlayOverlayView;
import com.calbeto.pdk.warming.view.api.shared.WarmingImageView;
import com.calbeto.pdk.warming.view.api.shared.WarmingOverlayView;

import java.net.URL;

import javax.inject.Inject;

/**
 * The warming overlay: the poster with the Play button over it. Each view moves itself to the UI
 * thread.
 */
public class WarmingOverlayViewDefaultImpl implements WarmingOverlayView {
    /**
     * Shows and hides the poster for a given image URL.
     */
    private final WarmingImageView warmingImageView;
    /**
     * Shows and hides the Play button on top of the poster.
     */
    private final PlayOverlayView playOverlayView;
    /**
     * Source of the button's value-change handler, which addOnPressHandler registers with.
     */
    private final HasOverlayButtonValueChangeHandler hasOverlayButtonValueChangeHandler;

    @Inject
    public WarmingOverlayViewDefaultImpl(final WarmingImageView warmingImageView,
                                         final PlayOverlayView playOverlayView,
                                         final HasOverlayButtonValueChangeHandler hasOverlayButtonValueChangeHandler) {
        this.warmingImageView = warmingImageView;
        this.playOverlayView = playOverlayView;
        this.hasOverlayButtonValueChangeHandler = hasOverlayButtonValueChangeHandler;
    }

    @Override
    public void showWarming(final URL url) {
        // The poster is shown first so the button is never on screen without an image under it.
        showImage(url);
        showPlayOverlay();
    }

    @Override
    public void hideWarming() {
        // Reverse of showWarming: the button goes before the image it sits on.
        hidePlayOverlay();
        hideImage();
    }

    @Override
    public void showPlayOverlay() {
        playOverlayView.show();
    }

    @Override
    public void hidePlayOverlay() {
        playOverlayView.hide();
    }

    @Override
    public void showImage(final URL url) {
        // The URL is passed through unchecked; this class does no loading or validation of its
        // own.
        warmingImageView.show(url);
    }

    @Override
    public void hideImage() {
        warmingImageView.hide();
    }

    @Override
    public void addOnPressHandler(final Callback callback) {
        // A new handler is registered on each call, and the event's OverlayButtonValue is ignored,
        // so the callback learns only that the button changed, not what it changed to.
        hasOverlayButtonValueChangeHandler.getOverlayButtonValueChangeHandler().addValueChangeHandler(new ValueChangeHandler<OverlayButtonValue>() {
            @Override
            public void onValueChange(final ValueChangeEvent<OverlayButtonValue> event) {
                callback.onPress();
            }
        });
    }

    /**
     * The poster and the button lay themselves out over the whole player view, so the media area
     * changes nothing.
     */
    @Override
    public void setMediaArea(final int x, final int y, final int width, final int height) {
    }
}
