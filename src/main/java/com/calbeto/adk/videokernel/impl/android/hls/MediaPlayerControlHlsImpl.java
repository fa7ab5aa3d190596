/*
 * Adapts the player to Android's MediaController.MediaPlayerControl. Start, pause and seek go
 * through the state dispatcher and the Pauseable and Seekable services. Duration, playing state,
 * buffering and seek capability are read straight from the player. Positions come from the
 * Seekable service and are only reported while the dispatcher says playback is playing.
 */
package com.calbeto.adk.videokernel.impl.android.hls;

import android.widget.MediaController;

import com.akamai.media.VideoPlayerContainer;
import com.calbeto.adk.playback.normalizer.api.Pauseable;
import com.calbeto.adk.playback.normalizer.api.Seekable;
import com.calbeto.adk.videokernel.impl.android.hls.state.HLSPlaybackStateDispatcher;
import com.calbeto.util.log.debug.Debug;

class MediaPlayerControlHlsImpl implements MediaController.MediaPlayerControl {

    private final VideoPlayerContainer videoPlayerContainer;
    private final Seekable seekable;
    private final Pauseable pauseable;
    private final HLSPlaybackStateDispatcher hlsPlaybackStateDispatcher;

    public MediaPlayerControlHlsImpl(VideoPlayerContainer videoPlayerContainer, Seekable seekable, Pauseable pauseable, HLSPlaybackStateDispatcher hlsPlaybackStateDispatcher){
        this.videoPlayerContainer = videoPlayerContainer;
        this.seekable = seekable;
        this.pauseable = pauseable;
        this.hlsPlaybackStateDispatcher = hlsPlaybackStateDispatcher;
    }

    @Override
    public void start() {
        // The dispatcher is told about start before the Pauseable service resumes the player.
        hlsPlaybackStateDispatcher.start();
        pauseable.start();
    }

    @Override
    public void pause() {
        pauseable.pause();
    }

    @Override
    public int getDuration() {
        int dur;
        if(!videoPlayerContainer.getVideoPlayer().isLive()){
            // On-demand duration is multiplied by 1000, so 95 becomes 95000; live duration is the
            // DVR window length narrowed to int.
            dur = videoPlayerContainer.getVideoPlayer().getDuration() * 1000;
        }else{
            Long dvrLength = videoPlayerContainer.getVideoPlayer().getDVRLength ();
            dur = dvrLength.intValue();
        }
        return dur;
    }

    @Override
    public int getCurrentPosition() {
        // Returns -1 outside the playing state; otherwise negative positions are clamped, so -250
        // becomes 0.
        if(!hlsPlaybackStateDispatcher.isPlaying()){
            Debug.get().log("MediaPlayerControlHlsImpl, getCurrentPosition: playback state is not playing so returning -1");
            return -1;
        }
        int pos = seekable.getCurrentPosition();
        pos = pos < 0 ? 0 : pos;
        Debug.get().log("MediaPlayerControlHlsImpl, getCurrentPosition: " + pos);
        return pos;
    }

    @Override
    public void seekTo(int pos) {
        seekable.seekTo(pos);
        // Starts the SEEK blocking event after the request; HLSVideoImplementation's listener ends
        // it when extended event 10 arrives.
        pauseable.blockingEventStart(PauseableBlockingEvents.SEEK.name());
    }

    @Override
    public boolean isPlaying() {
        return videoPlayerContainer.getVideoPlayer().isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return videoPlayerContainer.getVideoPlayer().getBufferingPercentage();
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        // live streams can only be seeked when the dvr window is longer than zero
        return !videoPlayerContainer.getVideoPlayer().isLive() || videoPlayerContainer.getVideoPlayer().getDVRLength() > 0;
    }

    @Override
    public boolean canSeekForward() {
        // Forward seeking follows the same live and DVR rule as backward seeking.
        return canSeekBackward();
    }

}
