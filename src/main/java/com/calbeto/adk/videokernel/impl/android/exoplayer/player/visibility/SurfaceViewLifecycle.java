/*
 * SurfaceHolder callback that detaches the player when the video surface is destroyed; surface
 * creation and size changes are ignored.
 */
package com.calbeto.adk.videokernel.impl.android.exoplayer.player.visibility;

import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.calbeto.adk.videokernel.impl.android.exoplayer.player.DemoPlayer;

public class SurfaceViewLifecycle implements SurfaceHolder.Callback{
    private final ViewGroup viewGroup;
    private final View playerContainer;
    private DemoPlayer player;

    public SurfaceViewLifecycle(ViewGroup viewGroup,View playerContainer){
        this.viewGroup = viewGroup;
        this.playerContainer = playerContainer;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {}

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Without a player set, destruction is ignored. Otherwise the player's surface is cleared
        // by the blocking call before this callback returns.
        if (player != null){
            player.blockingClearSurface();
        }
    }

    /**
     * Must be set before the surface is destroyed, or the player is not detached.
     */
    public void setPlayer(DemoPlayer player) {
        this.player = player;
    }
}
