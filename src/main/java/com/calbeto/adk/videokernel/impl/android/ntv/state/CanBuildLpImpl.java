/*
 * Adapts the native video implementation to the HLS playback state's build step. Calling build
 * attaches the player view group to that implementation, together with the context taken from the
 * view group when the object was created.
 */
package com.calbeto.adk.videokernel.impl.android.ntv.state;

import android.content.Context;
import android.view.ViewGroup;

import com.calbeto.adk.videokernel.impl.android.hls.state.HLSPlaybackbackState;
import com.calbeto.adk.videokernel.impl.android.ntv.NativeVideoImplementation;
import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.event.HasValueChangeHandlersTrait;

public class CanBuildLpImpl implements HLSPlaybackbackState.CanBuild {
    private NativeVideoImplementation videoImplementation;
    private Context context;
    private ViewGroup player;
    private final HasValueChangeHandlers<HLSPlaybackbackState.CanBuild.OnBuild> onBuildHasValueChangeHandlers = new HasValueChangeHandlersTrait<HLSPlaybackbackState.CanBuild.OnBuild>();

    public CanBuildLpImpl(NativeVideoImplementation videoImplementation, ViewGroup player) {
        this.videoImplementation = videoImplementation;
        this.player = player;
        // The context is read from the view group once, here, so the view group passed in must not
        // be null. The same context is passed to every later build call.
        this.context = player.getContext();
    }

    @Override
    public void build() {
        // Each call hands the same view group and context to attachView. Repeated builds are not
        // guarded here.
        videoImplementation.attachView(player, context);
    }

    @Override
    public HasValueChangeHandlers<HLSPlaybackbackState.CanBuild.OnBuild> getOnBuildHandler() {
        return onBuildHasValueChangeHandlers;
    }
}
