/*
 * Builds a ready-to-play DemoPlayer for one media URL from collaborators fixed at construction.
 * The factory picks a renderer builder, and the player is set to the start offset and wired to an
 * ExoErrorHandler, an ExoEventLogger and the caption listener. It is then prepared onto the shared
 * surface and exposed through the control wrapper. Each call creates a new logger and error
 * handler, but the surface holder, control wrapper, status handler and caption listener are shared
 * by every player built.
 */
package com.calbeto.adk.videokernel.impl.android.exoplayer.player;

import android.view.SurfaceHolder;

import com.google.android.exoplayer.util.VerboseLogUtil;
import com.calbeto.adk.videokernel.impl.android.exoplayer.ExoMediaPlayerControlWrapper;
import com.calbeto.adk.videokernel.impl.core.HasPlaybackStatusHandlerDefaultImpl;

public class DemoPlayerBuilder {

    private final RendererBuilderFactory rendererBuilderFactory;
    private final SurfaceHolder playerSurfaceHolder;
    private final ExoMediaPlayerControlWrapper playerCtrlWrap;
    private final HasPlaybackStatusHandlerDefaultImpl hasPlaybackStatusHandler;
    private final DemoPlayer.CaptionListener captionListener;

    public DemoPlayerBuilder(RendererBuilderFactory rendererBuilderFactory,
                             SurfaceHolder holder,
                             ExoMediaPlayerControlWrapper playerCtrlWrap,
                             HasPlaybackStatusHandlerDefaultImpl hasPlaybackStatusHandler,
                             DemoPlayer.CaptionListener captionListener) {

        this.rendererBuilderFactory = rendererBuilderFactory;
        this.playerSurfaceHolder = holder;
        this.playerCtrlWrap = playerCtrlWrap;
        this.hasPlaybackStatusHandler = hasPlaybackStatusHandler;
        this.captionListener = captionListener;
    }

    /**
     * Returns null instead of throwing when choosing a renderer builder or constructing the player
     * fails, for example a null url with an unrecognised mime type, so callers must check the
     * result.
     */
    public DemoPlayer makeDemoPlayer(String url, String mimeType, int offset, boolean playWhenReady, boolean enableAudio) {
        DemoPlayer player;
        try {
            DemoPlayer.RendererBuilder renderer = rendererBuilderFactory.makeRenderer(url, mimeType, enableAudio);
            player = new DemoPlayer(renderer);
        } catch (Exception exc) {
            return null;
        }

        player.seekTo(offset);

        ExoEventLogger eventLogger = new ExoEventLogger();
        ExoErrorHandler errorHandler = new ExoErrorHandler(player, playerSurfaceHolder);

        // Both session clocks start here, so logged times count from player creation, not from the
        // start of playback.
        eventLogger.startSession();
        errorHandler.startSession();
        errorHandler.setPlayerControl(playerCtrlWrap);
        errorHandler.setStatusHandler(hasPlaybackStatusHandler);

        player.addListener(errorHandler);
        player.setCaptionListener(captionListener);
        player.setInfoListener(eventLogger);
        player.setInternalErrorListener(eventLogger);

        // The second call enables every tag, so verbose output is not limited to the
        // ExoEventLogger tag and applies process-wide.
        VerboseLogUtil.setEnabledTags(new String[] { "ExoEventLogger" });
        VerboseLogUtil.setEnableAllTags(true);

        // All listeners are attached before prepare, so events raised during preparation reach
        // them; the surface is attached right after.
        player.prepare();
        player.setSurface(playerSurfaceHolder.getSurface());
        player.setPlayWhenReady(playWhenReady);

        // The wrapper gets the player's control only after preparation, and initSeek receives the
        // same offset passed to seekTo above.
        playerCtrlWrap.setMediaPlayerControl(player.getPlayerControl());
        playerCtrlWrap.initSeek(offset);
        return player;
    }
}
