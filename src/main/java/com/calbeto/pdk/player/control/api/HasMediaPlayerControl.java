/*
 * Adapts the object to Android's MediaController.MediaPlayerControl interface.
 */
package com.calbeto.pdk.player.control.api;

import android.widget.MediaController;

public interface HasMediaPlayerControl {
    public MediaController.MediaPlayerControl asMediaPlayerControl();
}
