package com.calbeto.adk.videokernel.impl.android.ntv.state;

import com.calbeto.adk.videokernel.impl.android.hls.state.HLSPlaybackbackState;

/**
 * The native player is started through its media player control, so start() does nothing here.
 * The block flag is set by each load and cleared by the next start request; the kernel drops a
 * later load while it is set.
 */
public class CanStartLpImpl implements HLSPlaybackbackState.CanStart {
    private volatile boolean blocked = false;

    @Override
    public void start() {
    }

    @Override
    public void block() {
        blocked = true;
    }

    @Override
    public void unblock() {
        blocked = false;
    }

    public boolean isBlocked() {
        return blocked;
    }
}
