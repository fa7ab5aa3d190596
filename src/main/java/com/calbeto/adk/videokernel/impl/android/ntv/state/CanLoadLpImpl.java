package com.calbeto.adk.videokernel.impl.android.ntv.state;

import com.calbeto.adk.videokernel.impl.android.hls.state.HLSPlaybackbackState;
import com.calbeto.adk.videokernel.impl.android.ntv.NativeVideoImplementation;
import com.calbeto.adk.videokernel.impl.android.ntv.SynchronizedMediaPlayer;

import java.net.URL;

/**
 * The native kernel sets the data source and prepares in its own loadMedia, so load() does
 * nothing. The player is swapped on each rebuild.
 */
public class CanLoadLpImpl implements HLSPlaybackbackState.CanLoad {
    private SynchronizedMediaPlayer mediaPlayer;
    private final NativeVideoImplementation videoImplementation;

    public CanLoadLpImpl(final SynchronizedMediaPlayer mediaPlayer, final NativeVideoImplementation videoImplementation) {
        this.mediaPlayer = mediaPlayer;
        this.videoImplementation = videoImplementation;
    }

    @Override
    public void load(final URL mediaURI, final int loadMediaOffset) {
    }

    public void setMediaPlayer(final SynchronizedMediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }
}
