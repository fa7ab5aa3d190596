package com.calbeto.pdk.player.api.shared;

import java.net.URL;

/**
 * Takes the release URL for the player, either set or loaded, and holds the native browser
 * controls setting.
 */
public interface PlayerPresenter {
    /**
     * Set the release to be contended
     * @param url
     */
    public void setReleaseUrl(URL url);

    /**
     * Load a specific release
     * @param url
     */
    public void loadReleaseUrl(URL url);

    /**
     * Sets the use of native browser controls
     * @param useNativeControls
     */
    public void setUseNativeControls(boolean useNativeControls);

    /**
     * Gets the use of native browser controls
     * @return useNativeControls
     */
    public boolean getUseNativeControls();
}
