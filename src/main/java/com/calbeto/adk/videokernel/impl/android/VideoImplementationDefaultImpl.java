/*
 * A VideoView that adapts Android's built-in player to the project's video interfaces, returning
 * itself or a small inner helper from each as-accessor. The MediaPlayer prepared, error and
 * completion callbacks are re-fired as ValueChangeEvents through one shared
 * HasPlaybackStatusHandler, which each loadMedia call also hands to a
 * PlaybackFailureDetectorCallable run on a single-thread executor. loadMedia records a start
 * offset that the prepared callback seeks to, and all view changes are posted to the UI thread.
 * The lifecycle's destroy stops playback and shuts the executor down, after which loadMedia's
 * submit would be rejected.
 */
package com.calbeto.adk.videokernel.impl.android;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.adk.videokernel.api.CanShowVideo;
import com.calbeto.adk.videokernel.api.HasTimerUpdater;
import com.calbeto.adk.videokernel.api.RawMetrics;
import com.calbeto.adk.videokernel.api.TimerUpdater;
import com.calbeto.adk.videokernel.api.VideoImplementation;
import com.calbeto.adk.videokernel.impl.core.HasPlaybackStatusHandlerDefaultImpl;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.pdk.controls.api.CanManageControls;
import com.calbeto.pdk.controls.api.HasControls;
import com.calbeto.pdk.playback.api.HasPlaybackStatusHandler;
import com.calbeto.pdk.playback.api.data.PlaybackCompletion;
import com.calbeto.pdk.playback.api.data.PlaybackError;
import com.calbeto.pdk.playback.api.data.PlaybackPrepared;
import com.calbeto.pdk.player.control.api.HasMediaPlayerControl;
import com.calbeto.util.log.debug.Debug;

import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

class VideoImplementationDefaultImpl extends VideoView implements VideoImplementation, HasControls, CanShowVideo, HasTimerUpdater, TimerUpdater {
    /**
     * One handler shared by the MediaPlayer listeners, every failure detector and outside callers
     * of asPlaybackStatusHandler.
     */
    private final HasPlaybackStatusHandler hasPlaybackStatusHandler = new HasPlaybackStatusHandlerDefaultImpl();
    /**
     * -1 means no pending seek; loadMedia sets it, onPrepared seeks when it is 0 or more, and the
     * seekTo override resets it to -1, so the offset is applied at most once per load.
     */
    private int loadMediaOffset = -1;
    private final CanManageControls canManageControls;
    private final Lifecycle lifecycle;
    private final HasMediaPlayerControl playerStateMediaPlayerControl;
    /**
     * With a single thread, detectors from successive loadMedia calls run one after another, and
     * because each detector's clock starts when it is constructed, time spent queued counts toward
     * its timeout.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    private final RawMetrics rawMetrics;
    /**
     * Both stay -1 until the first hide() records the view's real size; show() restores a size
     * only once both are set.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;

    /**
     * The three constructors differ only in which VideoView constructor they call, so any field
     * added later must be initialised in each of them.
     */
    public VideoImplementationDefaultImpl(Context context, HasMediaPlayerControl playerStateMediaPlayerControl) {
        super(context);
        this.canManageControls = new CanManageControlsDefaultImpl();
        this.playerStateMediaPlayerControl = playerStateMediaPlayerControl;
        configureHandlers();
        this.lifecycle = new LifecycleDefaultImpl();
        this.rawMetrics = new RawMetricsDefaultImpl(this);
    }

    public VideoImplementationDefaultImpl(Context context, AttributeSet attrs, HasMediaPlayerControl playerStateMediaPlayerControl) {
        super(context, attrs);
        this.canManageControls = new CanManageControlsDefaultImpl();
        this.playerStateMediaPlayerControl = playerStateMediaPlayerControl;
        configureHandlers();
        this.lifecycle = new LifecycleDefaultImpl();
        this.rawMetrics = new RawMetricsDefaultImpl(this);
    }

    public VideoImplementationDefaultImpl(Context context, AttributeSet attrs, int defStyle, HasMediaPlayerControl playerStateMediaPlayerControl) {
        super(context, attrs, defStyle);
        this.canManageControls = new CanManageControlsDefaultImpl();
        this.playerStateMediaPlayerControl = playerStateMediaPlayerControl;
        configureHandlers();
        this.lifecycle = new LifecycleDefaultImpl();
        this.rawMetrics = new RawMetricsDefaultImpl(this);
    }


    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // no built-in media controller
        setMediaController(null);
    }

    private void configureHandlers() {
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Fired before the pending seek is issued.
                hasPlaybackStatusHandler.getOnPreparedHandler().fireEvent(new ValueChangeEvent<PlaybackPrepared>(new PlaybackPrepared()));

                // An offset of 0 still seeks; only a negative value, the -1 default, skips it.
                // This seekTo is the override below, which clears the offset.
                if(loadMediaOffset >= 0) {
                    seekTo(loadMediaOffset);
                }
            }
        });

        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                hasPlaybackStatusHandler.getOnErrorHandler().fireEvent(new ValueChangeEvent<PlaybackError>(new PlaybackError(what, extra)));
                // Returning false reports the error as unhandled, so VideoView's own error
                // handling still runs after the event is fired.
                return false;
            }
        });

        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                hasPlaybackStatusHandler.getOnCompletionHandler().fireEvent(new ValueChangeEvent<PlaybackCompletion>(new PlaybackCompletion()));
            }
        });
    }

    @Override
    public void loadMedia(final URL mediaURI) {
        // -1 tells the prepared callback not to seek.
        loadMedia(mediaURI, -1);
    }

    @Override
    public void loadMedia(final URL mediaURI, int loadMediaOffset) {
        // watch the playback status for failure while the media loads
        FutureTask<PlaybackFailureDetectorCallablePayload> playbackFailureDetectorCallablePayloadFutureTask = new FutureTask<PlaybackFailureDetectorCallablePayload>(
            new PlaybackFailureDetectorCallable(10000, 500, hasPlaybackStatusHandler, new OnFinishExecutorImpl(VideoImplementationDefaultImpl.this))
        );
        // The detector polls every 500 ms, since that value feeds Thread.sleep, with 10000 as its
        // timeout; it watches the same handler the listeners fire on, and its finish() is posted
        // back to this view.
        executor.submit(playbackFailureDetectorCallablePayloadFutureTask);
        // Set before the posted setVideoURI runs, so the prepared callback for this load sees this
        // load's offset.
        this.loadMediaOffset = loadMediaOffset;
        // setVideoURI is posted to the view's UI thread, so loadMedia returns before loading
        // begins and may be called off that thread.
        post(new Runnable() {
            @Override
            public void run() {
                setVideoURI(Uri.parse(mediaURI.toString()));
            }
        });
    }

    @Override
    public void unload() {
        stopPlayback();
    }

    @Override
    public MediaController.MediaPlayerControl asMediaPlayerControl() {
        return this;
    }

    @Override
    public HasPlaybackStatusHandler asPlaybackStatusHandler() {
        return hasPlaybackStatusHandler;
    }

    @Override
    public View getView() {
        return this;
    }

    private void configureControls() {

    }

    @Override
    public void start() {
        super.start();
        Debug.get().log("VideoImplementationDefaultImpl, start");
    }

    @Override
    public void seekTo(final int msec) {
        // Clearing the offset first means that once the prepared callback's seek, or a caller's
        // own seek, has happened, the load offset is not applied again.
        loadMediaOffset = -1;
        super.seekTo(msec);
        Debug.get().log("VideoImplementationDefaultImpl, seekTo: " + msec);
    }

    @Override
    public void pause() {
        super.pause();
        Debug.get().log("VideoImplementationDefaultImpl, pause");
    }

    @Override
    public CanManageControls asCanManageControls() {
        return canManageControls;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    private class CanManageControlsDefaultImpl implements CanManageControls {
        @Override
        public void refresh() {
            post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void show(boolean show) {
        }

    }

    @Override
    public CanShowVideo asCanShowVideo() {
        return this;
    }

    @Override
    public void show() {
        post(new Runnable() {
            @Override
            public void run() {
                // Restores only a size captured by hide(); before any hide the view keeps its
                // current layout.
                if ( lastWidth != -1 &&  lastHeight != -1) {
                    getHolder().setFixedSize(lastWidth, lastHeight);
                    ViewGroup.LayoutParams vlp = getLayoutParams();
                    vlp.height = lastHeight;
                    vlp.width = lastWidth;
                    setLayoutParams(vlp);
                }

                setVisibility(View.VISIBLE);
                invalidate();
            }
        });

    }

    @Override
    public void hide() {
        post(new Runnable() {

            @Override
            public void run() {
                clearFocus();
                // The size is recorded only on the first hide, so a second hide does not overwrite
                // it with the 1 by 1 size set below.
                if (lastHeight == -1 && lastWidth == -1) {
                    lastHeight = getHeight();
                    lastWidth = getWidth();
                }
                // hide() never changes visibility; it shrinks both the surface holder and the
                // layout params to 1 by 1 pixel, while show() both restores the size and sets
                // VISIBLE.
                getHolder().setFixedSize(1, 1);
                ViewGroup.LayoutParams vlp = getLayoutParams();
                vlp.height = 1;
                vlp.width = 1;
                setLayoutParams(vlp);

                invalidate();
            }
        });

    }

    @Override
    public void update(long expectedMediaDuration) {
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
     * Reads the position straight from the enclosing view through its MediaPlayerControl
     * interface, so the value is whatever VideoView reports at call time.
     */
    private static class RawMetricsDefaultImpl implements RawMetrics {
        private final MediaController.MediaPlayerControl mediaPlayerControl;

        private RawMetricsDefaultImpl(MediaController.MediaPlayerControl mediaPlayerControl) {
            this.mediaPlayerControl = mediaPlayerControl;
        }

        @Override
        public int getCurrentPosition() {
            return mediaPlayerControl.getCurrentPosition();
        }
    }

    /**
     * Each instance serves one detector: onFinish posts the Runnable to the view's UI thread and
     * then drops the view, so the field is null after the first call.
     */
    private static class OnFinishExecutorImpl implements PlaybackFailureDetectorCallable.OnFinishExecuter {
        private View view;

        private OnFinishExecutorImpl(View view) {
            this.view = view;
        }

        @Override
        public void onFinish(Runnable r) {
            view.post(r);
            this.view = null;
        }
    }

    private class LifecycleDefaultImpl implements Lifecycle {

        @Override
        public void destroy() {
            // Orderly shutdown lets a running detector keep polling; if it has not ended within 60
            // seconds, or the wait is interrupted, shutdownNow interrupts it, which ends the
            // detector's sleep loop so call() still schedules finish(). destroy blocks its caller
            // for up to those 60 seconds.
            stopPlayback();

            executor.shutdown();
            try {
                if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            }  catch (InterruptedException ie) {
                executor.shutdownNow();
            }
        }
    }
}
