/*
 * Resizes the video SurfaceView whenever the player reports a new video size, so the video fits
 * inside the container's parent with its aspect ratio kept. The surface buffer size and the view's
 * layout size are both set to the same fitted dimensions. The other player callbacks do nothing.
 */
package com.calbeto.adk.videokernel.impl.android.exoplayer.player.visibility;

import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.calbeto.adk.videokernel.impl.android.exoplayer.player.DemoPlayer;
import com.calbeto.util.log.debug.Debug;

public class DemoPlayerListener implements DemoPlayer.Listener {
    private View playerContainer;

    public DemoPlayerListener(View playerContainer){
        this.playerContainer = playerContainer;
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        log("onVideoSizeChange called");
        // A null container makes size changes a no-op. Otherwise the container must be a
        // SurfaceView whose parent is a View that already has a width and height.
        if (playerContainer == null) return;

        // Both dimensions are divided by the same factor, the larger of the two video-to-parent
        // ratios, so the scaled video touches one parent edge and fits inside the other.
        int newWidth = getNormalizedWidth(width,height);
        int newHeight = getNormalizedHeight(width,height);
        ((SurfaceView)playerContainer).getHolder().setFixedSize(newWidth,newHeight);

        // Setting the buffer size alone does not resize the view, so the layout params get the
        // same numbers and are applied again.
        ViewGroup.LayoutParams layoutParams = playerContainer.getLayoutParams();
        layoutParams.width = newWidth;
        layoutParams.height = newHeight;
        playerContainer.setLayoutParams(layoutParams);
        playerContainer.invalidate();
    }

    private int getNormalizedHeight(int videoWidth,int videoHeight) {
        log("getNormalizedHeight called");
        float intrinsicWidth = videoWidth;
        float intrinsicHeight = videoHeight;

        float vwr = intrinsicWidth / ((View) playerContainer.getParent()).getWidth();
        float vhr = intrinsicHeight / ((View) playerContainer.getParent()).getHeight();

        // For a 1920x1080 video in a 1000x1000 parent, vwr is 1.92 and vhr is 1.08. The width
        // becomes 1000 and the height 562, since the int cast truncates.
        if( vwr>vhr ){
            return (int) (videoHeight / vwr);
        }else{
            return (int) (videoHeight / vhr);
        }
    }

    /**
     * Mirrors getNormalizedHeight with the same two ratios, so both results share one scale
     * factor.
     */
    private int getNormalizedWidth(int videoWidth,int videoHeight) {
        log("getNormalizedWidth called");
        float intrinsicWidth = videoWidth;
        float intrinsicHeight = videoHeight;

        float vwr = intrinsicWidth / ((View) playerContainer.getParent()).getWidth();
        float vhr = intrinsicHeight / ((View) playerContainer.getParent()).getHeight();

        if( vwr>vhr ){
            return (int) (videoWidth / vwr);
        }else{
            return (int) (videoWidth / vhr);
        }
    }

    private void log(String message){
        Debug.get().info(message, getClass().getSimpleName());
    }
}
