package com.calbeto.pdk.playback.api;

import java.net.URL;

/**
 * Loads media at a start position in milliseconds, and unloads it.
 */
public interface CanLoadMedia {
    public void loadMedia(URL url, int position);

    public void unload();
}
