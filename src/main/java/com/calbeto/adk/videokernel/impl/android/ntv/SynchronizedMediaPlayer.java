/*
 * Serializes every MediaPlayer call made through it on this wrapper's monitor and makes calls
 * after release harmless. Once release has run, the getters return fixed values (0 for the video
 * size, -1 for duration and position, false for isPlaying), and the commands return without
 * touching the player.
 */
package com.calbeto.adk.videokernel.impl.android.ntv;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;

public class SynchronizedMediaPlayer {
    private final MediaPlayer mediaPlayer;
    /**
     * Set only by release; volatile so a read outside the lock sees it too.
     */
    private volatile boolean destroyed = false;

    public SynchronizedMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public synchronized int getVideoWidth(){
        if (destroyed) return 0;
        return mediaPlayer.getVideoWidth();
    }

    public synchronized int getVideoHeight(){
        if (destroyed) return 0;
        return mediaPlayer.getVideoHeight();
    }

    public synchronized void setDisplay(SurfaceHolder surfaceHolder) {
        if (destroyed) return;
        mediaPlayer.setDisplay(surfaceHolder);
    }

    public synchronized void setDataSource(String uri) throws IOException {
        if (destroyed) return;
        mediaPlayer.setDataSource(uri);
    }

    public synchronized void setDataSource(FileDescriptor fd) throws IOException {
        if (destroyed) return;
        mediaPlayer.setDataSource(fd);
    }

    public synchronized void prepareAsync() {
        if (destroyed) return;
        mediaPlayer.prepareAsync();
    }

    public synchronized void reset() {
        if (destroyed) return;
        mediaPlayer.reset();
    }

    /**
     * Sets the flag before releasing, so a call that waits on the lock behind this one finds
     * destroyed and skips the released player; a second release still reaches
     * mediaPlayer.release().
     */
    public synchronized void release() {
        destroyed = true;
        mediaPlayer.release();
    }

    public synchronized void stop(){
        if (destroyed) return;
        mediaPlayer.stop();
    }

    public synchronized void start(){
        if (destroyed) return;
        mediaPlayer.start();
    }

    public synchronized void pause() {
        if (destroyed) return;
        mediaPlayer.pause();
    }

    public synchronized int getDuration() {
        if (destroyed) return -1;
        return mediaPlayer.getDuration();
    }

    public synchronized int getCurrentPosition() {
        if (destroyed) return -1;
        return mediaPlayer.getCurrentPosition();
    }

    public synchronized void seekTo(int offset) {
        if (destroyed) return;
        mediaPlayer.seekTo(offset);
    }

    public synchronized boolean isPlaying() {
        if (destroyed) return false;
        return mediaPlayer.isPlaying();
    }

    /**
     * Not synchronized and not guarded, so calls through the raw player bypass both the lock and
     * the released check.
     */
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }
}
