/*
 * Shows and hides the video SurfaceView and keeps the player's output surface and the music
 * stream's mute state in step with it. Audio is switched at once on the calling thread, while the
 * view and surface changes are posted to the view's message queue. The player is optional and can
 * be set later, because each posted task reads it only when it runs.
 */
package com.calbeto.adk.videokernel.impl.android.exoplayer.player.visibility;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

import com.calbeto.adk.videokernel.impl.android.exoplayer.player.DemoPlayer;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.visibility.audio.AudioControl;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.visibility.audio.AudioControlImpl;
import com.calbeto.util.log.debug.Debug;

public class ShowHideExoImpl implements CanShowHide {
    private final View videoPlayerContainer;
    private DemoPlayer player;

    private int lastHeight = -1;
    private int lastWidth = -1;
    private AudioControl audioControl;

    public ShowHideExoImpl(Context context, View videoPlayerContainer){
        this.videoPlayerContainer = videoPlayerContainer;
        this.audioControl = new AudioControlImpl(context);
    }

    @Override
    public void show(){
        audioControl.unmute();
        // The view is made visible before the player is given the holder's surface. With no player
        // set, only the visibility changes.
        videoPlayerContainer.post(new Runnable() {
            @Override
            public void run() {
                videoPlayerContainer.setVisibility(View.VISIBLE);
                if (player != null){
                    player.setSurface(((SurfaceView)videoPlayerContainer).getHolder().getSurface());
                }
                Debug.get().log("HLSVideoImplementation, setVisibility(View.VISIBLE)");
            }
        });
    }

    @Override
    public void hide(){
        audioControl.mute();
        // The posted task detaches the player from the surface and waits for that to finish before
        // the view is made invisible.
        videoPlayerContainer.post(new Runnable() {
            @Override
            public void run() {
                if (player != null){
                    player.blockingClearSurface();
                }
                videoPlayerContainer.setVisibility(View.INVISIBLE);
                Debug.get().log("HLSVideoImplementation, setVisibility(View.INVISIBLE)");
            }
        });
    }

    public View getVideoPlayerContainer() {
        return videoPlayerContainer;
    }
    /**
     * Null is allowed. A task already posted by show or hide uses whichever player is set when it
     * runs.
     */
    public void setPlayer(DemoPlayer player) {
        this.player = player;
    }

}
