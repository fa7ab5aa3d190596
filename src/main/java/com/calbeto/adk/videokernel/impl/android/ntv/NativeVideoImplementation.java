/*
 * Plays video through an Android MediaPlayer, wrapped in SynchronizedMediaPlayer, on a SurfaceView
 * placed inside a host ViewGroup, and turns the player's callbacks into events on a shared
 * playback-status handler. The constructor builds the player and, on that first build only, the
 * show/hide, start, load and build state objects and the HLSPlaybackStateDispatcher that drives
 * them. attachView adds the surface; surfaceCreated then binds it to the player and fires the
 * build event. Each later loadMedia releases the player and builds a new one on the UI thread,
 * handing it to the state objects that persist. It then sets the source and prepares
 * asynchronously, and onPrepared and the periodic update calls report load, start and position to
 * the dispatcher. The destroyed flag, set by the lifecycle's destroy, makes any work still queued
 * do nothing.
 */
package com.calbeto.adk.videokernel.impl.android.ntv;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.adk.videokernel.api.CanShowVideo;
import com.calbeto.adk.videokernel.api.RawMetrics;
import com.calbeto.adk.videokernel.api.TimerUpdater;
import com.calbeto.adk.videokernel.api.VideoImplementation;
import com.calbeto.adk.videokernel.impl.android.hls.state.HLSPlaybackStateDispatcher;
import com.calbeto.adk.videokernel.impl.android.hls.state.HLSPlaybackbackState;
import com.calbeto.adk.videokernel.impl.android.ntv.state.CanBuildLpImpl;
import com.calbeto.adk.videokernel.impl.android.ntv.state.CanDestroyLpImpl;
import com.calbeto.adk.videokernel.impl.android.ntv.state.CanLoadLpImpl;
import com.calbeto.adk.videokernel.impl.android.ntv.state.CanSeekLpImpl;
import com.calbeto.adk.videokernel.impl.android.ntv.state.CanShowHideLpImpl;
import com.calbeto.adk.videokernel.impl.android.ntv.state.CanStartLpImpl;
import com.calbeto.adk.videokernel.impl.core.HasPlaybackStatusHandlerDefaultImpl;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.pdk.playback.api.HasPlaybackStatusHandler;
import com.calbeto.pdk.playback.api.data.PlaybackCompletion;
import com.calbeto.pdk.playback.api.data.PlaybackError;
import com.calbeto.pdk.playback.api.data.PlaybackPrepared;
import com.calbeto.pdk.playback.api.data.PlaybackSeekComplete;
import com.calbeto.util.log.debug.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.Semaphore;

/**
 * Shim used to create and install a surface view for the native MediaPlayer
 */
public class NativeVideoImplementation implements VideoImplementation,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnBufferingUpdateListener,
        CanShowVideo, TimerUpdater, SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener {
    /**
     * Host view that the SurfaceView is added to; its size bounds the normalized video size, and
     * it is nulled by destroy.
     */
    private ViewGroup player;
    private View playerContainer;
    private SurfaceHolder playerSurfaceHolder;
    /**
     * Replaced on every reload after the first, so the state objects that hold it are re-pointed
     * in buildMediaPlayer.
     */
    private SynchronizedMediaPlayer mediaPlayer;
    private final Lifecycle lifecycle;
    private final RawMetrics rawMetrics;
    /**
     * Recreated by each buildMediaPlayer, so anything that keeps the old instance sees stale
     * state; rawMetrics reads this field at call time instead.
     */
    private MediaPlayerControlNativeImpl mediaPlayerControl;
    private final HasPlaybackStatusHandlerDefaultImpl hasPlaybackStatusHandler;
    /**
     * Start position in ms for the current load; onPrepared seeks to it only when it is above
     * zero.
     */
    private int loadMediaOffset = 0;
    /**
     * Last applied video size; starting at -1 means the first real size is never taken as a
     * duplicate.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;
    /**
     * Starts with no permits, so the acquire in attachView waits until the posted runnable has
     * created and attached the surface, or until destroy releases it.
     */
    private final Semaphore semaphore = new Semaphore(0);
    /**
     * True from a successful source set in loadMedia until unload or the first completion, so
     * completion is reported at most once per load.
     */
    private volatile boolean loaded = false;
    private boolean delayedShow = false;
    /**
     * Only the very first loadMedia skips the player rebuild and the canStart blocked check.
     */
    private boolean firstLoad = true;
    private HLSPlaybackStateDispatcher stateDispatcher;
    /**
     * First positive position seen since the last reset; update compares later positions against
     * it to detect that playback is moving.
     */
    private int positionSnapshot = 0;
    private CanShowHideLpImpl canShowHideLp;
    private CanLoadLpImpl canLoad;
    /**
     * Stays true until update first sees a positive position; while true, onPrepared shows the
     * surface and any positive position counts as playback started.
     */
    private boolean firstLoadPos = true;
    private HLSPlaybackbackState.CanBuild canBuild;
    private volatile boolean destroyed = false;
    private CanStartLpImpl canStart;

    /**
     * Needs a non-null player, since buildMediaPlayer reads its context; playerContainer is still
     * null here, so the state objects get a null surface holder and container until surfaceCreated
     * sets them.
     */
    public NativeVideoImplementation(ViewGroup player, Context context, int maxBitrate) {
        this.player = player;
        this.hasPlaybackStatusHandler = new HasPlaybackStatusHandlerDefaultImpl();
        buildMediaPlayer();
        this.lifecycle = new LifecycleDefaultImpl();
        // Supplier reads mediaPlayerControl when asked, so metrics follow the control that each
        // rebuild installs.
        this.rawMetrics = new RawMetricsDefaultImpl(new RawMetricsDefaultImpl.HasMediaController() {
            @Override
            public MediaController.MediaPlayerControl asMediaPlayerControl() {
                return mediaPlayerControl;
            }
        });
    }

    /**
     * Off the UI thread, it posts the surface creation to the host view and waits on the semaphore
     * until that runs; on the UI thread it builds directly.
     */
    public void attachView(final ViewGroup player, final Context context) {
        log("attachView called");
        // Nothing is built once destroyed: not here, not in the posted work, nor after a wait
        // that destroy has ended.
        if (destroyed) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            this.player.post(new Runnable() {
                @Override
                public void run() {
                    if (!destroyed) {
                        playerContainer = new SurfaceView(context);
                        ((SurfaceView) playerContainer).getHolder().addCallback(NativeVideoImplementation.this);
                        attachView(player, playerContainer);
                    }
                    semaphore.release();
                }
            });
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (destroyed) return;
        } else {
            playerContainer = new SurfaceView(context);
            ((SurfaceView) playerContainer).getHolder().addCallback(this);
            attachView(player, playerContainer);
        }
        // Replays the player's current video size on the UI thread so the new container is sized
        // once it is laid out; the size is read now, before posting.
        canShowHideLp.setSkipMask(true);
        final int videoWidth = mediaPlayer.getVideoWidth();
        final int videoHeight = mediaPlayer.getVideoHeight();
        playerContainer.post(new Runnable() {
            @Override
            public void run() {
                // Skipped when destroy ran before this posted work and dropped the player.
                if (!destroyed) {
                    onVideoSizeChanged(mediaPlayer.getMediaPlayer(), videoWidth, videoHeight);
                }
            }
        });
    }

    @Override
    public void loadMedia(URL mediaUri) {
        loadMedia(mediaUri, 0);
    }

    @Override
    public void loadMedia(URL mediaUri, int loadMediaOffset) {
        // After the first load, a call made while canStart reports blocked returns at once;
        // otherwise canStart is blocked for this load.
        if (!firstLoad && canStart.isBlocked()) return;
        canStart.block();
        log("loadMedia called");
        // Marks the current control as not built, not paused and idle before the old player goes
        // away.
        setBuilt(false);
        this.positionSnapshot = 0;
        if (mediaPlayerControl != null) {
            mediaPlayerControl.setPaused(false);
            mediaPlayerControl.setIdle(true);
        }
        /**
         * Pseudo-synchronous rebuild: we block until the reset and new MediaPlayer
         * creation have happened.
         */
        final Semaphore playerBuildSemaphore = new Semaphore(1);
        if (!firstLoad) { // this will not be the first media we load in this video player
            try {
                // Takes the only permit, so the acquire below waits until the posted rebuild gives
                // it back; on a first load the permit is still free and that acquire passes at
                // once.
                playerBuildSemaphore.acquire();
            } catch (InterruptedException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
            /**
             * We need to post to player to ensure that operations on mediaPlayer
             * happen on the UI thread.
             */
            player.post(new Runnable() {
                @Override
                public void run() {
                    // Detaches the surface before reset and release; buildMediaPlayer then
                    // attaches the same holder to the new player.
                    mediaPlayer.setDisplay(null);
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    // build the media player & attach the listeners we need
                    buildMediaPlayer();
                    playerBuildSemaphore.release();
                }
            });
        }
        firstLoad = false;
        try {
            playerBuildSemaphore.acquire();
            // wait until the player has been rebuilt, then release again
            playerBuildSemaphore.release();
        } catch (InterruptedException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        Debug.get().info("LollipopVideoImplementation, loadMedia: " + mediaUri.toString());
        // Set before the source is known to load, so a URI error below still leaves it true.
        loaded = true;

        this.loadMediaOffset = loadMediaOffset;
        try {
            // File URLs are handed over as a file descriptor, closed once the player has it, all
            // others as a string. A URL that can't become a URI reports PlaybackError(0, 0) and
            // loads nothing instead of throwing, and any IOException is rethrown unchecked.
            if ("file".equals(mediaUri.getProtocol().toLowerCase())) {
                try (FileInputStream fid = new FileInputStream(new File(mediaUri.toURI()))) {
                    mediaPlayer.setDataSource(fid.getFD());
                } catch (URISyntaxException e) {
                    hasPlaybackStatusHandler.getOnErrorHandler().fireEvent(
                            new ValueChangeEvent<>(new PlaybackError(0, 0)));
                    return;
                }
            } else {
                mediaPlayer.setDataSource(mediaUri.toString());
            }
            // Control state moves from idle to preparing before prepareAsync; onPrepared clears
            // preparing.
            setPreparing(true);
            setIdle(false);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        // Reached only when the source was set; the URI-error path returns before the dispatcher
        // hears of the load.
        stateDispatcher.load(mediaUri, loadMediaOffset);
    }

    @Override
    public void unload() {
        log("unload called");
        if (loaded) {
            Debug.get().info("LollipopVideoImplementation, unload");
            loaded = false;
        }
    }

    @Override
    public CanShowVideo asCanShowVideo() {
        return this;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    public MediaController.MediaPlayerControl asMediaPlayerControl() {
        return mediaPlayerControl;
    }

    @Override
    public TimerUpdater asTimerUpdater() {
        return this;
    }

    @Override
    public View getView() {
        return playerContainer;
    }

    @Override
    public HasPlaybackStatusHandler asPlaybackStatusHandler() {
        return hasPlaybackStatusHandler;
    }

    /**
     * Returning true tells MediaPlayer that the error was handled, so it does not go on to call
     * onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        hasPlaybackStatusHandler.getOnErrorHandler().fireEvent(
                new ValueChangeEvent<>(new PlaybackError(what, extra)));
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        log("onPrepared called");
        setPreparing(false);
        if (this.firstLoadPos) {
            canShowHideLp.show();
        }
        // if we've loaded the media at a position we start the media at that position.
        if (loadMediaOffset > 0) {
            mediaPlayerControl.seekTo(loadMediaOffset);
        }
        setBuilt(true);
        hasPlaybackStatusHandler.getOnPreparedHandler().fireEvent(
                new ValueChangeEvent<>(new PlaybackPrepared()));
    }

    private void setBuilt(boolean built) {
        mediaPlayerControl.setBuilt(built);
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        log("onSeekComplete called with " + mediaPlayer.getCurrentPosition());
        hasPlaybackStatusHandler.getOnSeekCompleteHandler().fireEvent(
                new ValueChangeEvent<>(new PlaybackSeekComplete(true)));
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        log("onBufferingUpdate called with " + percent);
        mediaPlayerControl.setBufferedPercentage(percent);
    }

    @Override
    public void show() {
        log("show called");
        stateDispatcher.show();
    }

    @Override
    public void hide() {
        log("hide called");
        stateDispatcher.hide();
    }

    @Override
    public void update(long expectedMediaDuration) {
        log("update called");
        // No container until the first start() has built it.
        if (playerContainer == null) return;
        // Seek state must be read before update() refreshes it so that a change from seeking to
        // not seeking can be seen.
        boolean wasSeeking = mediaPlayerControl.isSeeking();
        boolean hidden = playerContainer.getLayoutParams().width == 1 &&
                playerContainer.getLayoutParams().height == 1;
        mediaPlayerControl.update();
        if (mediaPlayerControl.isSeeking() != wasSeeking && !mediaPlayerControl.isSeeking() && hidden) {
            show();
        }

        if (mediaPlayerControl.getCurrentPosition() > 0 && positionSnapshot == 0) {
            positionSnapshot = mediaPlayerControl.getCurrentPosition();
        }

        if (mediaPlayerControl.getCurrentPosition() > (positionSnapshot + 1) ||
                (mediaPlayerControl.getCurrentPosition() > 0 && firstLoadPos)) {
            positionSnapshot = 0;
            stateDispatcher.updateMediaLoaded();
            stateDispatcher.updatePlaybackStarted();
            firstLoadPos = false;
        }

        // Position zero clears the snapshot so the next positive position is taken as a fresh
        // baseline.
        if (mediaPlayerControl.getCurrentPosition() == 0) {
            positionSnapshot = 0;
        }

        stateDispatcher.updateCurrentPosition(mediaPlayerControl.getCurrentPosition());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        log("surfaceCreated called");
        hasPlaybackStatusHandler.getPostedRunnableHandler().fireEvent(new ValueChangeEvent<>(new Runnable() {

            @Override
            public void run() {
                if (!destroyed) {
                    playerSurfaceHolder = ((SurfaceView) playerContainer).getHolder();
                    mediaPlayer.setDisplay(playerSurfaceHolder);
                    canShowHideLp.setPlayerSurfaceHolder(playerSurfaceHolder);
                    canShowHideLp.setPlayerContainer(playerContainer);

                    canBuild.getOnBuildHandler().fireEvent(
                            new ValueChangeEvent<>(new HLSPlaybackbackState.CanBuild.OnBuild()));
                }
            }
        }));
    }

    /**
     * Each call makes a new MediaPlayer with this object as all six listeners. Only the first
     * call, when stateDispatcher is null, creates the state objects and dispatcher; later calls
     * need playerContainer to be a SurfaceView, since they bind the new player to its holder.
     */
    private void buildMediaPlayer() {
        log("buildMediaPlayer called");
        NativeVideoImplementationBuilder builder = new NativeVideoImplementationBuilder(
                player.getContext(),
                this,
                this,
                this,
                this,
                this,
                this);
        builder.build();

        this.mediaPlayer = new SynchronizedMediaPlayer(builder.getPlayer());
        if (stateDispatcher == null) {
            this.canShowHideLp = new CanShowHideLpImpl(player, playerSurfaceHolder, mediaPlayer, player.getContext(), playerContainer, this);
            this.canStart = new CanStartLpImpl();
            HLSPlaybackbackState.CanSeek canSeek = new CanSeekLpImpl();
            this.canBuild = new CanBuildLpImpl(this, player);
            this.canLoad = new CanLoadLpImpl(mediaPlayer, this);
            HLSPlaybackbackState.CanDestroy canDestroy = new CanDestroyLpImpl();
            HLSPlaybackbackState playbackState = new HLSPlaybackbackState(canShowHideLp, canShowHideLp, canStart,
                    canSeek, canBuild, canLoad, canDestroy);
            stateDispatcher = new HLSPlaybackStateDispatcher(playbackState, hasPlaybackStatusHandler);
        } else {
            playerSurfaceHolder = ((SurfaceView) playerContainer).getHolder();
            mediaPlayer.setDisplay(playerSurfaceHolder);
            canShowHideLp.setMediaPlayer(mediaPlayer);
            canShowHideLp.setPlayerSurfaceHolder(playerSurfaceHolder);
            canLoad.setMediaPlayer(mediaPlayer);
        }

        // A new control is made on every build and starts idle, so the paused, preparing and built
        // flags of the old one are not carried over.
        mediaPlayerControl = new MediaPlayerControlNativeImpl(mediaPlayer, stateDispatcher, hasPlaybackStatusHandler);
        mediaPlayerControl.setIdle(true);

        // When delayedShow is set, it is cleared before show() so the request is served once.
        if (delayedShow) {
            delayedShow = false;
            show();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // do nothing
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // do nothing
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        log("onVideoSizeChange called");
        if (playerContainer == null || playerSurfaceHolder == null) {
            return;
        }
        if (playerContainer.getLayoutParams().width != 1 &&
                playerContainer.getLayoutParams().height != 1) {
            int w = getNormalizedWidth(width, height);
            int h = getNormalizedHeight(width, height);
            if (lastWidth == w && lastHeight == h) return;
            lastWidth = w;
            lastHeight = h;
            canShowHideLp.setNormalizedSize(lastWidth, lastHeight);
            playerSurfaceHolder.setFixedSize(lastWidth, lastHeight);
            final ViewGroup.LayoutParams lp = playerContainer.getLayoutParams();
            lp.width = lastWidth;
            lp.height = lastHeight;
            playerContainer.setLayoutParams(lp);
            playerContainer.invalidate();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        log("onCompletion called");
        // Completion is fired once per load, since loaded is cleared here and set again only by
        // loadMedia.
        if (loaded) {
            hasPlaybackStatusHandler.getOnCompletionHandler().fireEvent(
                    new ValueChangeEvent<>(new PlaybackCompletion()));
            loaded = false;
        }
    }

    @Override
    public RawMetrics asRawMetrics() {
        return rawMetrics;
    }

    private class LifecycleDefaultImpl implements Lifecycle {

        @Override
        public void destroy() {
            // Set first, so surfaceCreated work still pending skips the binding, then a build
            // waiting in attachView for the UI thread, which may be this one, is let go.
            destroyed = true;
            semaphore.release();
            mediaPlayerControl.destroy();
            canShowHideLp.destroy();
            player = null;
            final Thread releaseThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // release the media player on a separate thread
                    mediaPlayer.release();
                    mediaPlayer = null;
                    Debug.get().info("Successfully called mediaPlayer.release()");
                }
            });
            releaseThread.start();
            playerContainer = null;
            playerSurfaceHolder = null;
            stateDispatcher.getLifecycle().destroy();
        }
    }

    /**
     * Index 0 puts the surface beneath the host's other children, centered at wrap_content until
     * onVideoSizeChanged sets its size.
     */
    private void attachView(ViewGroup playerView, View videoImplementationView) {
        log("attachView called");
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        playerView.addView(videoImplementationView, 0, lp);
    }

    /**
     * Divides by the larger of the two scale factors so both sides fit. Example: host 1000x500,
     * video 1920x1080 gives wScale 1.92 and hScale 2.16, so the height is 1080 / 2.16 = 500.
     */
    private int getNormalizedHeight(int videoWidth, int videoHeight) {
        log("getNormalizedHeight called");
        float wScale = (float) videoWidth / (float) player.getWidth();
        float hScale = (float) videoHeight / (float) player.getHeight();
        return (int) (wScale > hScale ? videoHeight / wScale : videoHeight / hScale);
    }

    /**
     * Uses the same larger scale as getNormalizedHeight; in that example the width is 1920 / 2.16
     * = 888.88, truncated to 888.
     */
    private int getNormalizedWidth(int videoWidth, int videoHeight) {
        log("getNormalizedWidth called");
        float wScale = (float) videoWidth / (float) player.getWidth();
        float hScale = (float) videoHeight / (float) player.getHeight();
        return (int) (wScale > hScale ? videoWidth / wScale : videoWidth / hScale);
    }

    private static class RawMetricsDefaultImpl implements RawMetrics {
        private final HasMediaController hasMediaController;

        private RawMetricsDefaultImpl(HasMediaController hasMediaController) {
            this.hasMediaController = hasMediaController;
        }

        @Override
        public int getCurrentPosition() {
            final MediaController.MediaPlayerControl mpc = hasMediaController.asMediaPlayerControl();
            return mpc == null ? -1 : mpc.getCurrentPosition();
        }

        interface HasMediaController {
            MediaController.MediaPlayerControl asMediaPlayerControl();
        }
    }

    /**
     * Both setters ignore calls made while no control exists.
     */
    public void setIdle(boolean idle) {
        if (mediaPlayerControl != null) {
            mediaPlayerControl.setIdle(idle);
        }
    }

    public void setPreparing(boolean preparing) {
        if (mediaPlayerControl != null) {
            mediaPlayerControl.setPreparing(preparing);
        }
    }

    /**
     * Null until attachView has created the surface, and again after destroy.
     */
    public SurfaceView getPlayerContainer() {
        return ((SurfaceView) playerContainer);
    }

    private void log(final String message) {
        Debug.get().info(message, this.getClass().getSimpleName());
    }
}
