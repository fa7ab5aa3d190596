/*
 * Creates a MediaPlayer and an Android MediaController and wires the player to the six listeners
 * given to the constructor. build() must run before getPlayer or getMediaControls, which return
 * null until then. getView and getSurfaceHolder return fields that nothing in this class assigns.
 * Each build replaces the player and controller held by the builder.
 */
package com.calbeto.adk.videokernel.impl.android.ntv;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

public class NativeVideoImplementationBuilder {
    private final Context context;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    private MediaController mediaControls;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnSeekCompleteListener onSeekCompleteListener;
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;
    private final MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener;
    private final MediaPlayer.OnCompletionListener onCompletionListener;
    private SurfaceView playerSurfaceView;

    public NativeVideoImplementationBuilder(Context context,
                                            MediaPlayer.OnPreparedListener onPreparedListener,
                                            MediaPlayer.OnErrorListener onErrorListener,
                                            MediaPlayer.OnSeekCompleteListener onSeekCompleteListener,
                                            MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener,
                                            MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener,
                                            MediaPlayer.OnCompletionListener onCompletionListener) {
        this.context = context;
        this.onPreparedListener = onPreparedListener;
        this.onErrorListener = onErrorListener;
        this.onSeekCompleteListener = onSeekCompleteListener;
        this.onBufferingUpdateListener = onBufferingUpdateListener;
        this.onVideoSizeChangedListener = onVideoSizeChangedListener;
        this.onCompletionListener = onCompletionListener;
    }

    public void build(){
        // Runs on the caller's thread with the given context; a fresh controller and player are
        // made on every call.
        mediaControls = new MediaController(context);
        mediaPlayer = new MediaPlayer();
        initPlayer();
    }

    public View getView() {
        return playerSurfaceView;
    }

    public MediaPlayer getPlayer() {
        return mediaPlayer;
    }

    public SurfaceHolder getSurfaceHolder() {
        return surfaceHolder;
    }

    public MediaController getMediaControls() {
        return mediaControls;
    }

    /**
     * Reset comes first so the new player is in its idle state before any setter runs. The
     * listeners are then attached before any source is set, so prepare, error, seek, buffering,
     * size and completion events all reach the owner. Audio goes to the music stream, and the
     * screen stays on while video plays.
     */
    private void initPlayer() {
        mediaPlayer.reset();
        mediaPlayer.setOnPreparedListener(onPreparedListener);
        mediaPlayer.setOnErrorListener(onErrorListener);
        mediaPlayer.setOnSeekCompleteListener(onSeekCompleteListener);
        mediaPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
        mediaPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
        mediaPlayer.setOnCompletionListener(onCompletionListener);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setScreenOnWhilePlaying(true);
    }
}
