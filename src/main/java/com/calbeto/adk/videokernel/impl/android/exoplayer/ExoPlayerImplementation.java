/*
 * Plays media by putting a SurfaceView and a subtitle layout into the given ViewGroup and creating
 * one DemoPlayer per load through a DemoPlayerBuilder. Each new player is wired into the show/hide
 * helper, the surface callback and the caption handler, and always replaces the previous one,
 * which is released first. Player creation runs on the main looper; calls from other threads are
 * posted there. The lifecycle saves the position and play state on pause, releases the player, and
 * on resume rebuilds it from the remembered URL and MIME type. The control wrapper and status
 * handler are shared with the builder, so callers keep the same objects across reloads.
 */
package com.calbeto.adk.videokernel.impl.android.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.google.android.exoplayer.text.SubtitleLayout;
import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.adk.texttracks.util.TextTracksUtil;
import com.calbeto.adk.videokernel.api.CanShowVideo;
import com.calbeto.adk.videokernel.api.RawMetrics;
import com.calbeto.adk.videokernel.api.TimerUpdater;
import com.calbeto.adk.videokernel.api.VideoImplementation;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.DemoPlayer;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.DemoPlayerBuilder;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.RendererBuilderFactory;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.TextTracksCuesHandler;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.DrmService;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.HasDrmService;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.visibility.DemoPlayerListener;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.visibility.ShowHideExoImpl;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.visibility.SurfaceViewLifecycle;
import com.calbeto.adk.videokernel.impl.core.HasPlaybackStatusHandlerDefaultImpl;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.pdk.playback.api.HasPlaybackStatusHandler;
import com.calbeto.pdk.playback.api.data.PlaybackPrepared;
import com.calbeto.pdk.smil.api.shared.data.TextTrack;
import com.calbeto.util.log.debug.Debug;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.util.Collections;

public class ExoPlayerImplementation implements VideoImplementation {

    private final Lifecycle lifecycle;
    private final View playerContainer;
    private final SurfaceViewLifecycle callback;
    private DemoPlayer player;
    DemoPlayerBuilder builder;
    ShowHideExoImpl showHide;
    ExoMediaPlayerControlWrapper playerCtrlWrap;
    HasPlaybackStatusHandlerDefaultImpl hasPlaybackStatusHandler = new HasPlaybackStatusHandlerDefaultImpl();

    /**
     * Static, so it is shared by every instance; the static block restricts it to accepting
     * cookies only from the original server.
     */
    private static final CookieManager defaultCookieManager = new CookieManager();
    /**
     * Volatile because it can be read inside a runnable posted to the main thread; once true,
     * newDemoPlayer returns null and no further player is built.
     */
    private volatile boolean destroyed = false;
    /**
     * -1 means there is nothing to restore; onPause sets it and onResume consumes it.
     */
    private long onPauseCurrentPosition = -1;
    private String currentUrl;
    private String currentMimeType;
    private boolean onPauseIsPlaying;
    private final boolean enableAudio;

    static {
        defaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private final SubtitleLayout subtitleLayout;
    private final TextTracksCuesHandler captionListener;
    /**
     * The default service answers every license request with an empty byte array until
     * setDrmService replaces it.
     */
    private DrmService drmService = new DrmService() {
        @Override
        public byte[] callLicenseServer(byte[] data) throws Exception {
            return new byte[0];
        }
    };
    /**
     * Reads the drmService field at call time, so the renderer factory sees a service set later
     * through setDrmService.
     */
    private final HasDrmService hasDrmService = new HasDrmService() {
        @Override
        public DrmService getDrmService() {
            return drmService;
        }
    };

    public ExoPlayerImplementation(ViewGroup viewGroup, Context context) {
        this(viewGroup, context, false);
    }

    public ExoPlayerImplementation(ViewGroup viewGroup, Context context, boolean enableAudio) {
        // Sets the process-wide default cookie handler, and does so only when it is not already
        // this class's manager.
        CookieHandler currentHandler = CookieHandler.getDefault();
        if (currentHandler != defaultCookieManager) {
            CookieHandler.setDefault(defaultCookieManager);
        }
        this.enableAudio =enableAudio;
        lifecycle = new LifecycleDefaultImpl();

        // The surface uses the ViewGroup's context, while the other views use the context passed
        // in.
        this.playerContainer = new SurfaceView(viewGroup.getContext());
        this.callback = new SurfaceViewLifecycle(viewGroup, playerContainer);
        ((SurfaceView)playerContainer).getHolder().addCallback(callback);

        showHide = new ShowHideExoImpl(context, playerContainer);

        playerCtrlWrap = new ExoMediaPlayerControlWrapper(hasPlaybackStatusHandler);

        subtitleLayout = new SubtitleLayout(context);
        captionListener = new TextTracksCuesHandler(subtitleLayout, playerContainer);

        // The builder receives the same control wrapper, status handler and caption handler that
        // this class exposes, so players it makes report through them.
        builder = new DemoPlayerBuilder(
            new RendererBuilderFactory(context, hasDrmService),
            ((SurfaceView)playerContainer).getHolder(),
            playerCtrlWrap,
            hasPlaybackStatusHandler,
            captionListener
        );

        attachView(viewGroup, playerContainer, subtitleLayout);
    }

    private void attachView(ViewGroup viewGroup, View playerContainer, SubtitleLayout subtitleLayout) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Player added at the bottom so that it is not painted over the text.
        playerContainer.invalidate();
        playerContainer.setVisibility(View.VISIBLE);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        // Index 0 puts the surface beneath existing children; the subtitle layout is appended
        // last, so it is drawn above the video.
        viewGroup.addView(playerContainer, 0, lp);
        viewGroup.addView(subtitleLayout);
    }

    @Override
    public void loadMedia(URL mediaURI, String mimeType) {
        // Starts from offset 0.
        loadMedia(mediaURI, 0, mimeType);
    }

    @Override
    public void loadMedia(URL mediaURI, int offset, String mimeType) {
        loadUrl(mediaURI.toString(), offset, mimeType);
    }

    private void loadUrl(final String url,final int offset, final String mimeType) {
        log ("loadUrl: " +url + ", offset: " + offset + ", " + mimeType);
        // Kept so onResume can rebuild the same stream after the player was released.
        currentUrl=url;
        currentMimeType=mimeType;
        // The normalizer is reset for the new media before any player exists.
        playerCtrlWrap.load();
        // Off the main thread the player is built later, so player may still hold the old value or
        // null when loadUrl returns.
        if ( Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(showHide.getVideoPlayerContainer().getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    captionListener.hideTextTrack();
                    // Clears cues left over from the previous media before the new player starts.
                    captionListener.onCues(Collections.emptyList());
                    player = newDemoPlayer(url ,mimeType,  offset);
                    // Fired even if newDemoPlayer returned null because the implementation was
                    // destroyed.
                    hasPlaybackStatusHandler.getOnPreparedHandler().fireEvent(new ValueChangeEvent<PlaybackPrepared>(new PlaybackPrepared()));
                }
            });
        } else {
            captionListener.hideTextTrack();
            captionListener.onCues(Collections.emptyList());
            player = newDemoPlayer(url ,mimeType,  offset);
            hasPlaybackStatusHandler.getOnPreparedHandler().fireEvent(new ValueChangeEvent<PlaybackPrepared>(new PlaybackPrepared()));
        }

    }

    private DemoPlayer newDemoPlayer(String url, String mimeType, int offset) {
        return newDemoPlayer(url, mimeType, offset, false);
    }

    private DemoPlayer newDemoPlayer(String url, String mimeType, int offset, boolean playWhenReady) {
        // Releasing first ensures at most one live player; unload also clears the wrapper's
        // control.
        unload();
        if (destroyed) return null;
        // playWhenReady is false for a normal load and is the saved play state when resuming.
        DemoPlayer demoPlayer = builder.makeDemoPlayer(url, mimeType, offset, playWhenReady, enableAudio);
        showHide.setPlayer(demoPlayer);
        demoPlayer.addListener(new DemoPlayerListener(playerContainer));
        callback.setPlayer(demoPlayer);
        captionListener.setPlayer(demoPlayer);
        return demoPlayer;

    }

    @Override
    public void unload() {
        // The wrapper's control is cleared even when there is no player, so control calls become
        // no-ops until a new one is set.
        playerCtrlWrap.setMediaPlayerControl(null);
        if ( player != null ) {
            player.release();
            player = null;
        }
    }

    @Override
    public CanShowVideo asCanShowVideo() {
        return new CanShowVideo() {
            @Override
            public void show() {
                showHide.show();
                captionListener.updateTextTrackVisibility();
            }

            @Override
            public void hide() {
                captionListener.hideTextTrack();
                showHide.hide();
            }
        };
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    public MediaController.MediaPlayerControl asMediaPlayerControl() {
        return playerCtrlWrap;
    }

    @Override
    public TimerUpdater asTimerUpdater() {
        return new TimerUpdater() {
            @Override
            public void update(long expectedMediaDuration) {
                //nothing
            }
        };
    }

    @Override
    public View getView() {
        return showHide.getVideoPlayerContainer();
    }

    @Override
    public HasPlaybackStatusHandler asPlaybackStatusHandler() {
        return hasPlaybackStatusHandler;
    }

    @Override
    public RawMetrics asRawMetrics() {
        return new RawMetrics() {
            @Override
            public int getCurrentPosition() {
                if ( player != null ) {
                    return player.getPlayerControl().getCurrentPosition();
                } else {
                    return -1;
                }
            }
        };
    }

    @Override
    public TextTrack[] getTextTracks() {
        // With no player loaded, an empty array is returned rather than null.
        if(player == null) return new TextTrack[0];

        TextTrack[] textTracks = new TextTrack[player.getTrackCount(DemoPlayer.TYPE_TEXT)];
        for (int i=0; i<textTracks.length; i++) {
            // The loop index is used both to read the format and as the track's index, matching
            // setTextTrackByIndex.
            textTracks[i] = TextTracksUtil.mediaFormatToTextTrack(player.getTrackFormat(DemoPlayer.TYPE_TEXT, i), i);
        }
        return textTracks;
    }

    @Override
    public void setTextTrackByIndex(int index) {
        captionListener.setTextTrackIdx(index);
    }

    @Override
    public void setDrmService(HasDrmService hasDrmService) {
        // Only the service is copied; the given holder is not kept.
        this.drmService = hasDrmService.getDrmService();
    }

    private class LifecycleDefaultImpl implements Lifecycle {

        @Override
        public synchronized void destroy() {
            log("destroy");
            // The player is not released here; setting the flag only stops later newDemoPlayer
            // calls from building one.
            destroyed = true;
            playerCtrlWrap.destroy();

        }

        @Override
        public synchronized void onPause() {
            log("onPause");
            if ( player != null ) {
                // Both values must be read before unload, which releases the player.
                onPauseCurrentPosition = player.getCurrentPosition();
                onPauseIsPlaying=player.getPlayerControl().isPlaying();
            }
            unload();
        }

        @Override
        public synchronized void onResume() {
            log("onResume");
            // Only a position saved by onPause triggers a rebuild, so onResume without a prior
            // paused player does nothing.
            if ( onPauseCurrentPosition != -1 ) {

                if ( Looper.myLooper() != Looper.getMainLooper()) {
                    new Handler(showHide.getVideoPlayerContainer().getContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The saved long is truncated to int for the builder; for example,
                            // 90000 ms stays 90000.
                            player = newDemoPlayer(currentUrl, currentMimeType, Long.valueOf(onPauseCurrentPosition).intValue(), onPauseIsPlaying);
                            // Resetting to -1 makes a second onResume a no-op until the next
                            // onPause.
                            onPauseCurrentPosition =-1;
                            // Captions start hidden after the rebuild.
                            captionListener.hideTextTrack();
                        }
                    });
                } else {
                    player = newDemoPlayer(currentUrl,currentMimeType, Long.valueOf(onPauseCurrentPosition).intValue(), onPauseIsPlaying);
                    onPauseCurrentPosition =-1;
                    captionListener.hideTextTrack();
                }
            }
        }

    }

    /**
     * Tagged with the runtime class name, which differs for subclasses.
     */
    private void log(String message) {
        Debug.get().info(message, getClass().getSimpleName());
    }
}
