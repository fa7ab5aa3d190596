package com.calbeto.adk.videokernel.impl.android.ntv.state;

import com.calbeto.adk.videokernel.impl.android.hls.state.HLSPlaybackbackState;

/**
 * The native kernel releases its player in its own lifecycle, so destroy() does nothing.
 */
public class CanDestroyLpImpl implements HLSPlaybackbackState.CanDestroy {
    @Override
    public void destroy() {
    }
}
