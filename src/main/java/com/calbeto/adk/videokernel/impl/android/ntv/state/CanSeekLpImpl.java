package com.calbeto.adk.videokernel.impl.android.ntv.state;

import com.calbeto.adk.videokernel.impl.android.hls.state.HLSPlaybackbackState;

/**
 * The native kernel seeks to the load offset itself once prepared, so seek() does nothing.
 */
public class CanSeekLpImpl implements HLSPlaybackbackState.CanSeek {
    @Override
    public void seek(final int loadMediaOffset) {
    }
}
