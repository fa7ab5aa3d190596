package com.calbeto.pdk.ads.api;

import android.widget.MediaController;

/**
 * The media player control of an advertiser's ad playback.
 */
public interface AdMediaPlayerControl extends MediaController.MediaPlayerControl {

    @Override
    default int getAudioSessionId() {
        return 0;
    }
}
