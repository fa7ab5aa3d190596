/*
 * Mutes and unmutes the device's music stream through the system AudioManager, changing the mute
 * flag only when the current volume shows the state differs.
 */
package com.calbeto.adk.videokernel.impl.android.exoplayer.player.visibility.audio;

import android.content.Context;
import android.media.AudioManager;

public class AudioControlImpl implements AudioControl {
    private final AudioManager audioManager;

    public AudioControlImpl(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void mute(){
        if (!isMuted()) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        }
    }
    public void unmute(){
        if (isMuted()){
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC,false);
        }
    }

    /**
     * Zero volume counts as muted, so for a stream the user turned down to zero, mute() does
     * nothing and unmute() clears the mute flag.
     */
    private boolean isMuted() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0;
    }
}
