/*
 * Adapts a com.akamai.media VideoPlayerContainer HLS player to the VideoImplementation,
 * CanShowVideo and TimerUpdater interfaces. The constructor builds the container from the HLS
 * configuration and wraps it in Pauseable and Seekable services. It also builds a state dispatcher
 * whose states handle show/hide, start, seek, build, load and destroy. One player listener routes
 * player events to the dispatcher, the Seekable service, the Pauseable blocking events and the
 * status handlers. Callers drive playback through loadMedia, the control from
 * asMediaPlayerControl, and periodic update calls. Completion is reported either by a player event
 * near the end or by update finding a stalled position near the expected duration.
 */
package com.calbeto.adk.videokernel.impl.android.hls;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.akamai.media.IPlayerEventsListener;
import com.akamai.media.VideoPlayerContainer;
import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.adk.playback.normalizer.api.Pauseable;
import com.calbeto.adk.playback.normalizer.api.Seekable;
import com.calbeto.adk.playback.normalizer.impl.core.CanSeek;
import com.calbeto.adk.playback.normalizer.impl.core.HasCurrentTime;
import com.calbeto.adk.playback.normalizer.impl.core.PauseableDefaultImpl;
import com.calbeto.adk.playback.normalizer.impl.core.SeekableServiceImpl;
import com.calbeto.adk.videokernel.api.CanShowVideo;
import com.calbeto.adk.videokernel.api.RawMetrics;
import com.calbeto.adk.videokernel.api.TimerUpdater;
import com.calbeto.adk.videokernel.api.VideoImplementation;
import com.calbeto.adk.videokernel.api.configuration.HLSConfiguration;
import com.calbeto.adk.videokernel.impl.android.hls.state.CanBuildDefaultImpl;
import com.calbeto.adk.videokernel.impl.android.hls.state.CanDestroyDefaultImpl;
import com.calbeto.adk.videokernel.impl.android.hls.state.CanLoadDefaultImpl;
import com.calbeto.adk.videokernel.impl.android.hls.state.CanSeekDefaultImpl;
import com.calbeto.adk.videokernel.impl.android.hls.state.CanShowHideDefaultImpl;
import com.calbeto.adk.videokernel.impl.android.hls.state.CanStartDefaultImpl;
import com.calbeto.adk.videokernel.impl.android.hls.state.HLSPlaybackStateDispatcher;
import com.calbeto.adk.videokernel.impl.android.hls.state.HLSPlaybackbackState;
import com.calbeto.adk.videokernel.impl.core.HasPlaybackStatusHandlerDefaultImpl;
import com.calbeto.event.HandlerRegistration;
import com.calbeto.event.PLEvent;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.error.api.HasPlayerExceptionListener;
import com.calbeto.pdk.error.api.PlayerException;
import com.calbeto.pdk.playback.api.HasPlaybackStatusHandler;
import com.calbeto.pdk.playback.api.data.PlaybackCompletion;
import com.calbeto.pdk.playback.api.data.PlaybackError;
import com.calbeto.pdk.playback.api.data.PlaybackPrepared;
import com.calbeto.util.log.debug.Debug;

import java.net.URL;
import java.util.Date;

public class HLSVideoImplementation implements VideoImplementation, CanShowVideo, TimerUpdater {

	private final MediaPlayerControlHlsImpl mediaPlayerControl;
	private final HLSPlaybackStateDispatcher hlsPlaybackStateDispatcher;
	private final CanSeek canSeek;
	private final VideoPlayerContainer videoPlayerContainer;
    /**
     * Shared sink for prepared, completion and error events; the listener, the CanSeek adapter,
     * the Seekable exception listener and the dispatcher all fire through it.
     */
    private final HasPlaybackStatusHandler hasPlaybackStatusHandler = new HasPlaybackStatusHandlerDefaultImpl();
    private final Seekable seekable;
    private final AudioManager audioManager;
    private final Pauseable pauseable;
    private final LifecycleDefaultImpl lifecycle;
    private final RawMetrics rawMetrics = new RawMetricsDefaultImpl();

    private int loadMediaOffset = 0;
    /**
     * Set by loadMedia and read when CanSeek.start posts playUrl, so start depends on a prior
     * loadMedia.
     */
    private URL mediaURI;
    /**
     * Set by the lifecycle's destroy and never cleared; together with unloading it keeps the
     * player listener from firing completion.
     */
    private boolean destroyed = false;
    /**
     * True only while unload's stop() call runs, so it only affects completion handling that
     * happens inside that call.
     */
    private boolean unloading = false;
    private int lastWidth=-1;
    private int lastHeight=-1;
    private ViewGroup player;
    /**
     * Set by either completion path and cleared by loadMedia; update will not report completion
     * again while it is true.
     */
    private boolean playbackCompleted = false;
    /**
     * Position seen by the previous update call, or -1 when there is none yet; reset by loadMedia
     * and after a stall is reported.
     */
    private int lastHlsCurrentPosition = -1;


    public HLSVideoImplementation(ViewGroup player, Context appContext, HLSConfiguration hlsConfiguration){
        this.player = player;
        destroyed = false;
        this.audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);

        /* HLS Player initialization */
        HlsVideoContainerBuilder containerBuilder = new HlsVideoContainerBuilder(player, appContext, hlsConfiguration);
        // build must run before the CanPause from getCanPause is used, because that CanPause reads
        // the container the builder has just created.
        videoPlayerContainer = containerBuilder.build();
        pauseable = new PauseableDefaultImpl(containerBuilder.getCanPause());
        canSeek = getCanSeek(videoPlayerContainer);
        // The Seekable service gets wall-clock milliseconds as its clock. Its exception listener
        // hands back registrations whose removeHandler does nothing. Any event that listener is
        // asked to fire becomes a PlaybackError(0, 0) on the error handler, whatever the event
        // carried.
        SeekableServiceImpl seekableLocal = new SeekableServiceImpl(new HasCurrentTime() {
                @Override
                public long getCurrentTime() {
                    return new Date().getTime();
                }
            }, 10000, -1, -1, new HasPlayerExceptionListener() {
                @Override
                public HandlerRegistration addValueChangeHandler(ValueChangeHandler<PlayerException> playerExceptionValueChangeHandler) {
                    return new HandlerRegistration() {
                        @Override
                        public void removeHandler() {
                        }
                    };
                }

                @Override
                public void fireEvent(PLEvent<?> event) {
                    hasPlaybackStatusHandler.getOnErrorHandler().fireEvent(new ValueChangeEvent<PlaybackError>(new PlaybackError(0, 0)));
                }
            });
        // Links the service to the player adapter built just above, so its seeks, stops and
        // restarts reach the player.
        seekableLocal.setCanSeek(canSeek);
        seekable = seekableLocal;

        // The listener installed here also reads hlsPlaybackStateDispatcher and
        // mediaPlayerControl, which are assigned further down, so both are only in place once the
        // constructor has finished.
        configureHandlers();

        lifecycle = new LifecycleDefaultImpl();
        CanShowHideDefaultImpl canShowHideDefaultImpl = new CanShowHideDefaultImpl(player, videoPlayerContainer, pauseable, appContext);
        // One CanShowHideDefaultImpl fills both the show and the hide role; the seek and destroy
        // states share the same Seekable service as the control and the listener.
        HLSPlaybackbackState hlsPlaybackbackState = new HLSPlaybackbackState(canShowHideDefaultImpl, canShowHideDefaultImpl,
                new CanStartDefaultImpl(videoPlayerContainer),
                new CanSeekDefaultImpl(seekable),
                new CanBuildDefaultImpl(player, videoPlayerContainer),
                new CanLoadDefaultImpl(videoPlayerContainer),
                new CanDestroyDefaultImpl(videoPlayerContainer, seekable));
        hlsPlaybackStateDispatcher = new HLSPlaybackStateDispatcher(hlsPlaybackbackState, hasPlaybackStatusHandler);
        this.mediaPlayerControl = new MediaPlayerControlHlsImpl(this.videoPlayerContainer, seekable, pauseable, hlsPlaybackStateDispatcher);
	}

    /**
     * Adapts the player to the CanSeek interface driven by the Seekable service: positions come
     * from getHlsCurrentPosition, and seeks are sent to the player rounded to whole seconds.
     */
    private CanSeek getCanSeek(final VideoPlayerContainer videoPlayerContainer){
        return new CanSeek(){
            @Override
            public int getCurrentPosition() {
                int pos = getHlsCurrentPosition();
                Debug log = Debug.get();
                log.log("HLSVideoImplementation, SeekableDefaultImpl.CanSeek, getCurrentPosition: " + pos);
                return pos;
            }

            @Override
            public void seekTo(int msec) {
                // milliseconds to the nearest second: 12999 ms seeks to 13.
                int pos = Math.round(msec/1000f);
                Debug.get().log("HLSVideoImplementation, SeekableDefaultImpl.CanSeek, seekTo: " + pos +
                        ", isSeeking: " + videoPlayerContainer.getVideoPlayer().isSeeking());
                try{
                    videoPlayerContainer.getVideoPlayer().seek(pos, 0);
                }catch (Exception e){
                    // a failed seek is reported as a playback error
                    hasPlaybackStatusHandler.getOnErrorHandler().fireEvent(new ValueChangeEvent<PlaybackError>(new PlaybackError(0, 0)));
                }
            }

            @Override
            public boolean isSeeking() {
                return videoPlayerContainer.getVideoPlayer().isSeeking();
            }

            @Override
            public void stop() {
                // the stop call is put on the view's task queue instead of being run right away
                videoPlayerContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        videoPlayerContainer.getVideoPlayer().stop();
                    }
                });
            }

            @Override
            public void start() {
                // Restarts from the URL recorded by the last loadMedia rather than resuming,
                // queued the same way as stop.
                videoPlayerContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        videoPlayerContainer.getVideoPlayer().playUrl(mediaURI.toString(), 0);
                    }
                });
            }
        };
    }

    /**
     * For on-demand media the position is getTimePositionMS narrowed to int; for live streams it
     * is the player's position in the DVR window. The CanSeek adapter, the listener, update and
     * RawMetrics all read it here.
     */
    private int getHlsCurrentPosition(){
        int pos;
        boolean isLive = videoPlayerContainer.getVideoPlayer().isLive();
        if (!isLive) {
            Long timePositionMs = videoPlayerContainer.getVideoPlayer().getTimePositionMS();
            pos = timePositionMs.intValue();
        } else {
            pos = videoPlayerContainer.getVideoPlayer().getPositionInDVR();
        }
        Debug.get().log("HLSVideoImplementation, getHlsCurrentPosition, isLive: " + isLive + ", position: " + pos);
        return pos;
    }


    private void configureHandlers(){
        // The only listener while the implementation is alive; event codes not handled below are
        // only logged, and both callbacks always return true.
        videoPlayerContainer.getVideoPlayer().setEventsListener(new IPlayerEventsListener(){
            @Override
            public boolean onPlayerEvent(int eventType){
                Debug.get().log("HLSVideoImplementation, onPlayerEvent: " + eventType);
                switch (eventType) {
                    // Acts only once the position is above 1; a position of 0 or 1 leaves both the
                    // dispatcher and the Seekable service untouched.
                    case 0:
                        // while the Seekable service is resetting, the "playback started" goes to it
                        // instead of the dispatcher
                        if (getHlsCurrentPosition() > 1) {
                            if (!seekable.isResetting()) {
                                hlsPlaybackStateDispatcher.updatePlaybackStarted();
                            } else {
                                seekable.playbackStarted();
                            }
                        }
                        break;
                    case 1:
                        if (!seekable.isResetting()) {
                            int mediaDuration = mediaPlayerControl.getDuration();
                            long currentTime =  videoPlayerContainer.getVideoPlayer().getTimePositionMS();
                            // completion is only reported when the position is within 5 seconds of the duration
                            long timeToEnd = mediaDuration - currentTime;
                            // For example, a duration of 120000 and a position of 116500 give
                            // timeToEnd 3500, which is under 5000, so completion fires; a position
                            // of 100000 gives 20000 and nothing fires. A duration of 0, destroy
                            // and an ongoing unload skip it. This path sets playbackCompleted but
                            // does not check it.
                            if (!destroyed && !unloading && mediaDuration != 0 && timeToEnd < 5000) {
                                playbackCompleted = true;
                                hasPlaybackStatusHandler.getOnCompletionHandler().fireEvent(new ValueChangeEvent<PlaybackCompletion>(new PlaybackCompletion()));
                            }
                        } else {
                            // while the Seekable service is resetting, tell it that playback stopped
                            seekable.playbackStopped();
                        }

                        break;
                    case 2:
                        // end the block started when the media load was requested
                        pauseable.blockingEventEnd(PauseableBlockingEvents.LOAD_REQUESTED.name());
                        break;
                    case 3:
                        // Reported as the same PlaybackError(0, 0) used for failed seeks and for
                        // Seekable exceptions.
                        hasPlaybackStatusHandler.getOnErrorHandler().fireEvent(new ValueChangeEvent<PlaybackError>(new PlaybackError(0, 0)));
                        break;
                    case 13:
                        hlsPlaybackStateDispatcher.updateMediaLoaded();
                        break;
                }
                return true;
            }
            @Override
            public boolean onPlayerExtendedEvent(int eventType, int eventValue, int extraValue){
                Debug.get().log("HLSVideoImplementation, onPlayerExtendedEvent: " + eventType);
                // eventValue is handed to the Seekable service as the seek result.
                if(eventType == 10) {
                    seekable.seekToFinished(eventValue);
                    // the seek is done, so end the block started by seekTo()
                    pauseable.blockingEventEnd(PauseableBlockingEvents.SEEK.name());
                }
                return true;
            }
        });
    }


    @Override
    public void loadMedia(URL uri) {
        loadMedia(uri, 0);
    }

    @Override
    public void loadMedia(URL uri, int loadMediaOffset) {
        // Clears the per-load completion state so update can detect a new stall and report
        // completion again.
        playbackCompleted = false;
        lastHlsCurrentPosition = -1;
        Debug.get().log("HLSVideoImplementation, loadMedia: " + uri.toString());
        // While the Seekable service reports isResetting, the listener routes events 0 and 1 to it
        // instead of the dispatcher and the completion check.
        seekable.reset();
        // This block is ended by player event 2 in the listener.
        pauseable.blockingEventStart(PauseableBlockingEvents.LOAD_REQUESTED.name());
        this.mediaURI = uri;
        this.loadMediaOffset = loadMediaOffset;
        hlsPlaybackStateDispatcher.load(uri, loadMediaOffset);
        // Prepared is fired right after the load is dispatched, without waiting for any player
        // event.
        hasPlaybackStatusHandler.getOnPreparedHandler().fireEvent(new ValueChangeEvent<PlaybackPrepared>(new PlaybackPrepared()));
    }

    @Override
    public void unload() {
        Debug.get().log("HLSVideoImplementation, unload");
        unloading = true;
        videoPlayerContainer.getVideoPlayer().stop();
        unloading = false;
    }

    @Override
    public MediaController.MediaPlayerControl asMediaPlayerControl() {
        return mediaPlayerControl;
    }

	@Override
	public HasPlaybackStatusHandler asPlaybackStatusHandler(){
        return hasPlaybackStatusHandler;
	}
	
	@Override
	public View getView() {
		return 	videoPlayerContainer;
	}

	@Override
	public Lifecycle getLifecycle() {
		return lifecycle;
	}

    @Override
    public void show() {
        hlsPlaybackStateDispatcher.show();
    }

    @Override
    public void hide() {
        hlsPlaybackStateDispatcher.hide();
    }

    @Override
    public CanShowVideo asCanShowVideo() {
        return this;
    }

    @Override
    public void update(long expectedMediaDuration) {
        // A position that has not moved since the previous call, within 5000 of the expected
        // duration and not seeking, is taken as the end. For example, with expected 60000 and both
        // samples at 57000, 60000 - 57000 = 3000 is under 5000, so the player is paused and
        // completion fires.
        int currentPosition = getHlsCurrentPosition();
        Debug.get().log("HLSVideoImplementation, TimerUpdater.update, expectedMediaDuration: " + expectedMediaDuration + ", current position: " + currentPosition);
        // A -1 in either sample, an already reported completion, or an active seek skips
        // detection, and the else branch then records the sample.
        if(!playbackCompleted &&
                lastHlsCurrentPosition!= -1 &&
                currentPosition != -1 &&
                lastHlsCurrentPosition == currentPosition &&
                (expectedMediaDuration - currentPosition) < 5000 &&
                !videoPlayerContainer.getVideoPlayer().isSeeking()){
           Debug.get().log("HLSVideoImplementation, TimerUpdater.update, not seeking, playback is stalled and current position " + currentPosition +  " is near " + expectedMediaDuration +
                   ", firing PlaybackCompletion");
            playbackCompleted = true;
            // Reset so that the next call only records a sample instead of comparing against this
            // one.
            lastHlsCurrentPosition = -1;
            videoPlayerContainer.getVideoPlayer().pause();
            hasPlaybackStatusHandler.getOnCompletionHandler().fireEvent(new ValueChangeEvent<PlaybackCompletion>(new PlaybackCompletion()));
        }else{
            lastHlsCurrentPosition = currentPosition;
            // The dispatcher gets the Seekable service's position, not the raw sample compared
            // above.
            hlsPlaybackStateDispatcher.updateCurrentPosition(seekable.getCurrentPosition());
        }
    }

    @Override
    public TimerUpdater asTimerUpdater() {
        return this;
    }

    @Override
    public RawMetrics asRawMetrics() {
        return rawMetrics;
    }

    /**
     * destroy swaps in a listener that returns false and does nothing, so no later player event
     * reaches the dispatcher, the Seekable service or the handlers. It then hands teardown to the
     * dispatcher's lifecycle and drops the parent view reference.
     */
    private class LifecycleDefaultImpl implements Lifecycle{

        @Override
        public void destroy() {
            destroyed = true;
            videoPlayerContainer.getVideoPlayer().setEventsListener(new IPlayerEventsListener() {
                @Override
                public boolean onPlayerEvent(int eventType) {
                    return false;
                }

                @Override
                public boolean onPlayerExtendedEvent(int eventType, int eventValue, int extraValue) {
                    return false;
                }
            });
            hlsPlaybackStateDispatcher.getLifecycle().destroy();
            player = null;
        }
    }

    /**
     * Reports the raw player position, without the -1 and clamp-to-0 rules of
     * MediaPlayerControlHlsImpl.getCurrentPosition.
     */
    private class RawMetricsDefaultImpl implements RawMetrics{

        @Override
        public int getCurrentPosition() {
            return getHlsCurrentPosition();
        }
    }
}
