/*
 * Contract for a view that shows an image from a URL, hides it or refreshes it.
 */
package com.calbeto.pdk.warming.view.api.shared;

import java.net.URL;

public interface WarmingImageView {
    public void show(URL url);
    public void hide();
    public void refresh();
}
