/*
 * Creates the HLS player container from a configuration and exposes pause and resume of its player
 * to the Pauseable service. build always sets the acceleration mode. It then copies each other
 * configuration value onto the video player only when that value is non-null, so unset values keep
 * the player's own defaults. The CanPause from getCanPause reads the container only when pause or
 * start is called, so build must have run by then. If build is called more than once, it uses the
 * most recent container.
 */
package com.calbeto.adk.videokernel.impl.android.hls;

import android.content.Context;
import android.view.ViewGroup;

import com.akamai.media.VideoPlayerContainer;
import com.akamai.media.VideoPlayerView;
import com.calbeto.adk.playback.normalizer.impl.core.PauseableDefaultImpl;
import com.calbeto.adk.videokernel.api.configuration.HLSConfiguration;

class HlsVideoContainerBuilder {

    private final HLSConfiguration configuration;
    private final Context context;
    private final ViewGroup player;
    /**
     * Assigned by build and read lazily by the CanPause; null until build runs.
     */
    private VideoPlayerContainer videoPlayerContainer;

    public HlsVideoContainerBuilder(ViewGroup player, Context context, HLSConfiguration hlsConfiguration){
        this.player = player;
        this.configuration = hlsConfiguration;
        this.context = context;
    }

    public VideoPlayerContainer build(){
        // Each call makes a new container, replacing the one the CanPause refers to.
        videoPlayerContainer = new VideoPlayerContainer(context);
        videoPlayerContainer.setMode(configuration.getVideoAccelerationMode());
        VideoPlayerView videoPlayer = videoPlayerContainer.getVideoPlayer();
        // These getters return reference types, since they are compared with null, and null means
        // the setting is left to the player.
        if(configuration.getLicense() != null){
            videoPlayer.setLicense(configuration.getLicense());
        }
        if(configuration.getHlsStartingAlgorithm()!=null){
            videoPlayer.setHLSStartingAlgorithm(configuration.getHlsStartingAlgorithm());
        }
        if(configuration.isLogEnabled()!=null){
            videoPlayer.setLogEnabled(configuration.isLogEnabled());
        }
        if(configuration.isAdjustTimestamps()!=null){
            videoPlayer.setAdjustTimestamps(configuration.isAdjustTimestamps());
        }
        if(configuration.getDebugUrl()!=null){
            videoPlayer.setDebugUrl(configuration.getDebugUrl());
        }
        if(configuration.isDebuggingActive()!=null){
            videoPlayer.setDebugingActive(configuration.isDebuggingActive());
        }
        if(configuration.isDropFrames()!=null){
            videoPlayer.setDropFrames(configuration.isDropFrames());
        }
        if(configuration.getDropWrongTimestampPacketsMode()!=null){
            videoPlayer.setDropWrongTimestampPacketsMode(configuration.getDropWrongTimestampPacketsMode());
        }
        if(configuration.getMaxBitrate()!=null){
            videoPlayer.setMaxBitrate(configuration.getMaxBitrate());
        }
        if(configuration.getMediaAnalyticsConfigUrl()!=null){
            videoPlayer.setMediaAnalyticsConfigUrl(configuration.getMediaAnalyticsConfigUrl());
        }
        if(configuration.getNetSessionMode()!=null){
            videoPlayer.setNetSessionMode(configuration.getNetSessionMode());
        }
        if(configuration.getRebufferingMode()!=null){
            videoPlayer.setRebufferingMode(configuration.getRebufferingMode());
        }
        if(configuration.getStartingBitrateIndex()!=null){
            videoPlayer.setStartingBitrateIndex(configuration.getStartingBitrateIndex());
        }
        if(configuration.isUseBufferingWhenStarting()!=null){
            videoPlayer.setUseBufferingWhenStarting(configuration.isUseBufferingWhenStarting());
        }
        if(configuration.isUseMultiThread()!=null){
            videoPlayer.setUseMultiThread(configuration.isUseMultiThread());
        }
        if(configuration.getVideoQuality()!=null){
            videoPlayer.setVideoQuality(configuration.getVideoQuality());
        }
        return videoPlayerContainer;
    }

    public PauseableDefaultImpl.CanPause getCanPause(){

        // start maps to the player's resume, not to a new play, so playback continues in the
        // current stream.
        return new PauseableDefaultImpl.CanPause(){
            @Override
            public void pause() {
                videoPlayerContainer.getVideoPlayer().pause();
            }

            @Override
            public void start() {
                videoPlayerContainer.getVideoPlayer().resume();
            }
        };
    }

}
