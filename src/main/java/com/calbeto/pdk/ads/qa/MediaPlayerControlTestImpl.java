/*
 * Minimal AdMediaPlayerControl that stores whatever values are set on it and returns them from the
 * matching getters. start and pause only flip the playing flag. The mock plugins advance the
 * position through setCurrentPosition and read it back to decide when the ad ends.
 */
package com.calbeto.pdk.ads.qa;

import com.calbeto.pdk.ads.api.AdMediaPlayerControl;

/**
 * simple implementation which just tracks variable passed from methods called, useful foe testing for when your ad implementations
 * get and set values on the MediaController but can't read them back.
 *
 */
public class MediaPlayerControlTestImpl implements AdMediaPlayerControl {

    private int duration;
    private int currentPosition;
    private int bufferedPercentage;
    private boolean canSeekBackward;
    private boolean canSeekForward;
    private boolean canPause;
    /**
     * Only start() and pause() change this; no method changes it based on position or duration.
     */
    private boolean playing = false;

    @Override
    public void start() {
        // Does not reset or advance the position; a playing control stays at whatever position was
        // last set.
        playing = true;
    }

    @Override
    public void pause() {
        playing = false;
    }

    @Override
    public int getDuration() {
        return this.duration;
    }

    @Override
    public int getCurrentPosition() {
        return this.currentPosition;
    }

    @Override
    public void seekTo(int pos) {
        //does nothing
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public int getBufferPercentage() {
        return bufferedPercentage;
    }

    @Override
    public boolean canPause() {
        return canPause;
    }

    @Override
    public boolean canSeekBackward() {
        return canSeekBackward;
    }

    @Override
    public boolean canSeekForward() {
        return canSeekForward;
    }

    /**
     * None of the setters check their range.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * The mock plugins write elapsed milliseconds here on each progress tick.
     */
    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public void setBufferedPercentage(int bufferedPercentage) {
        this.bufferedPercentage = bufferedPercentage;
    }

    public void setCanSeekBackward(boolean seekBackward) {
        this.canSeekBackward = seekBackward;
    }

    public void setCanSeekForward(boolean seekForward) {
        this.canSeekForward = seekForward;
    }

    public void setCanPause(boolean canPause) {
        this.canPause = canPause;
    }
}
