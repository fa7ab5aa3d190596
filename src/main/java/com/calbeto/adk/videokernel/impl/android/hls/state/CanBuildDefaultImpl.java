/*
 * Attaches the video container view to the player layout on the UI thread and then tells build
 * listeners. build() only queues the work with player.post, so it may be called from any thread
 * and returns before the view is added. OnBuild handlers registered through getOnBuildHandler()
 * run on the UI thread after the add.
 */
package com.calbeto.adk.videokernel.impl.android.hls.state;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.akamai.media.VideoPlayerContainer;
import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.event.HasValueChangeHandlersTrait;
import com.calbeto.event.ValueChangeEvent;

public class CanBuildDefaultImpl implements HLSPlaybackbackState.CanBuild {
    private final ViewGroup player;
    private final VideoPlayerContainer videoPlayerContainer;
    /**
     * Holds the OnBuild listeners and is the same instance getOnBuildHandler() returns, so a
     * handler added before the posted task runs receives the event.
     */
    private final HasValueChangeHandlers<HLSPlaybackbackState.CanBuild.OnBuild> onBuildHasValueChangeHandlers = new HasValueChangeHandlersTrait<HLSPlaybackbackState.CanBuild.OnBuild>();

    public CanBuildDefaultImpl(ViewGroup player, VideoPlayerContainer videoPlayerContainer) {
        this.player = player;
        this.videoPlayerContainer = videoPlayerContainer;
    }

    @Override
    public void build() {
        player.post(new Runnable()
                    {
                        public void run()
                        {
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            lp.addRule(RelativeLayout.CENTER_VERTICAL);
                            // Index 0 makes the container the first child, so sibling views
                            // already in player are drawn above it; MATCH_PARENT with both
                            // centering rules fills the parent.
                            player.addView(videoPlayerContainer, 0, lp);
                            videoPlayerContainer.invalidate();
                            onBuildHasValueChangeHandlers.fireEvent(new ValueChangeEvent<HLSPlaybackbackState.CanBuild.OnBuild>(new HLSPlaybackbackState.CanBuild.OnBuild()));
                        }
                    }
        );
    }

    @Override
    public HasValueChangeHandlers<HLSPlaybackbackState.CanBuild.OnBuild> getOnBuildHandler() {
        return onBuildHasValueChangeHandlers;
    }
}
