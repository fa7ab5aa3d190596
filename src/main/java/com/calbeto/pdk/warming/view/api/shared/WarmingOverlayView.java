/*
 * Contract for an overlay that toggles a warming display, a play overlay and an image, reports
 * presses to registered callbacks and takes the media area's bounds.
 */
package com.calbeto.pdk.warming.view.api.shared;

import java.net.URL;

public interface WarmingOverlayView {
    public void showWarming(URL url);
    public void hideWarming();
    public void showPlayOverlay();
    public void hidePlayOverlay();
    public void showImage(URL url);
    public void hideImage();

    public void addOnPressHandler(Callback callback);
    public static interface Callback {
        public void onPress();
    }

    public void setMediaArea(int  x, int y, int width, int height);
}
