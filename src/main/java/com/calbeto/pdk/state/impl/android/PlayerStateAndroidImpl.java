/*
 * Runs the Android player through the state machine built by PlayerStateCore. input maps each
 * external action to a state machine input, and onStateChange reacts to every new state by
 * switching the media control proxy, starting or stopping playback, and handing chapters to the ad
 * controller. Chapter change, finish and start events from the playback player, and the ad group
 * finish event from the ad controller, are turned back into inputs. A chapter change therefore
 * requests PRE_ADS, which requests ADS, which either plays ads or requests PLAYBACK again. A latch
 * created on PRE_PLAYBACK and opened by FINISH_MAIN_VID_INIT holds back the first content start,
 * and status changes go out through playerStateStatusHandlerTrait.
 */
package com.calbeto.pdk.state.impl.android;

import com.calbeto.adk.player.thread.api.HasPlayerThread;
import com.calbeto.adk.videokernel.api.CanShowVideo;
import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.event.HasValueChangeHandlersTrait;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.controls.api.HasControls;
import com.calbeto.pdk.player.control.api.HasMediaPlayerControl;
import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.pdk.state.api.CanShowPlayer;
import com.calbeto.pdk.state.api.HasPlaylistInfo;
import com.calbeto.pdk.state.api.MediaPlayerControlProxy;
import com.calbeto.pdk.state.api.PlaybackPlayer;
import com.calbeto.pdk.state.api.PlayerState;
import com.calbeto.pdk.state.api.PlayerStateData;
import com.calbeto.pdk.state.api.PlayerStateStatus;
import com.calbeto.pdk.state.api.event.AdGroupFinish;
import com.calbeto.pdk.state.api.event.PlayerChapterChange;
import com.calbeto.pdk.state.api.event.PlayerChapterChangeData;
import com.calbeto.pdk.state.api.event.PlayerFinishChange;
import com.calbeto.pdk.state.api.event.PlayerStartChange;
import com.calbeto.pdk.state.impl.shared.PlayerStateCore;
import com.calbeto.pdk.state.impl.shared.ads.AdController;
import com.calbeto.state.dsl.Function;
import com.calbeto.state.dsl.OnInput;
import com.calbeto.state.dsl.StateExit;
import com.calbeto.state.dsl.StateMachine;
import com.calbeto.util.log.debug.Debug;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

public class PlayerStateAndroidImpl implements PlayerState {
    /**
     * Each instance builds its own state machine from a new PlayerStateCore, so state is never
     * shared between player instances.
     */
    private final StateMachine<PlayerStateCore.State, PlayerStateCore.Input, PlayerStateData> stateMachine = new PlayerStateCore().getStateMachine();
    private final MediaPlayerControlProxy mediaPlayerControlProxy;
    private final CanShowPlayer canShowPlayer;
    private final CanShowVideo canShowVideo;
    private final PlaybackPlayer playbackPlayer;
    private final AdController adController;
    private final HasMediaPlayerControl chapteredMediaPlayerControl;
    private final HasControls hasControls;
    private final HasValueChangeHandlers<PlayerStateStatus> playerStateStatusHandlerTrait = new HasValueChangeHandlersTrait<PlayerStateStatus>();
    private final HasPlaylistInfo hasPlaylistInfo;
    private final HasPlayerThread hasPlayerThread;
    /**
     * Stays null until PRE_PLAYBACK is entered, and both FINISH_MAIN_VID_INIT and entering
     * PLAYBACK dereference it, so PRE_PLAYBACK must come first. It is volatile because it is
     * replaced on the caller's thread and awaited on the delayed-init thread.
     */
    private volatile CountDownLatch initLatch;
    /**
     * True from PRE_PLAYBACK until the first ADS entry or the delayed start, so the first ADS
     * entry of a playlist treats content as not paused.
     */
    private volatile boolean initPlay = true;
    /**
     * Pause state captured on entering ADS and reapplied when PLAYBACK is entered after the latch
     * is already open.
     */
    private boolean isPausedCache = false;
    private Playlist currentPlaylist;
    /**
     * Stays -1 until the first chapter change event arrives, and every status event carries it.
     */
    private int currentSmilIndex = -1;

    @Inject
    public PlayerStateAndroidImpl(MediaPlayerControlProxy mediaPlayerControlProxy,
                                  CanShowPlayer canShowPlayer,
                                  CanShowVideo canShowVideo,
                                  PlaybackPlayer playbackPlayer,
                                  AdController adController,
                                  @Named("chapteredMediaPlayerControl")
                                      HasMediaPlayerControl chapteredMediaPlayerControl,
                                  HasControls hasControls,
                                  HasPlaylistInfo hasPlaylistInfo,
                                  HasPlayerThread hasPlayerThread) {
        this.mediaPlayerControlProxy = mediaPlayerControlProxy;
        this.canShowPlayer = canShowPlayer;
        this.canShowVideo = canShowVideo;
        this.playbackPlayer = playbackPlayer;
        this.adController = adController;
        this.chapteredMediaPlayerControl = chapteredMediaPlayerControl;
        this.hasControls = hasControls;
        this.hasPlaylistInfo = hasPlaylistInfo;
        this.hasPlayerThread = hasPlayerThread;

        // Registers the event handlers before the state machine callbacks are wired in.
        addValueChangeHandlers(playbackPlayer, adController);

        stateMachine
                .call(new Function<PlayerStateCore.State, PlayerStateData>() {
                    @Override
                    public void when(PlayerStateCore.State oldState, PlayerStateCore.State newState, PlayerStateData playerStateData) {
                        onStateChange(oldState, newState, playerStateData);
                    }
                })
                .call(new OnInput<PlayerStateCore.State, PlayerStateData>() {
                    @Override
                    public void when(PlayerStateCore.State state, PlayerStateData playerStateData) {
                        // Only inputs whose data carries a pause flag act here, and only in
                        // PLAYBACK or ADS. For example, paused=false in PLAYBACK resumes the
                        // player and fires CONTENT_PLAYBACK_START with paused false. Pause inputs
                        // in any other state are ignored.
                        if (playerStateData.getPaused() != null &&
                                (state == PlayerStateCore.State.PLAYBACK || state == PlayerStateCore.State.ADS)) {
                            playbackPlayer.pause(playerStateData.getPaused());
                            if (!playerStateData.getPaused()) {
                                playerStateStatusHandlerTrait.fireEvent(new ValueChangeEvent<PlayerStateStatus>(
                                        new PlayerStateStatus(PlayerStateStatus.State.CONTENT_PLAYBACK_START, currentPlaylist, currentSmilIndex, false)));
                            }
                        }
                    }
                }).allow(new StateExit<PlayerStateCore.State, PlayerStateData>() {
                    // Every state exit is allowed, so only the transition table in PlayerStateCore
                    // decides which moves happen.
                    @Override
                    public boolean when(PlayerStateCore.State oldState, PlayerStateCore.State newState, PlayerStateData playerStateData) {
                        return true;
                    }
                })
                .end();
    }

    private void addValueChangeHandlers(PlaybackPlayer playbackPlayer, AdController adController) {
        playbackPlayer.getChapterChangeHandler().addValueChangeHandler(new ValueChangeHandler<PlayerChapterChange>() {
            @Override
            public void onValueChange(ValueChangeEvent<PlayerChapterChange> event) {
                // The index is stored before PRE_ADS is requested, so status events fired during
                // the ad check already carry the new chapter.
                currentSmilIndex = event.getValue().getSmilIndex();
                Debug.get().info("PlayerStateAndroidImpl got PlayerChapterChange event with SmilIndex " + currentSmilIndex);
                fireAdStartAction(currentSmilIndex, event.getValue().getPlayerChapterChangeData());
            }
        });

        // Reports content completion first, then requests PRE_ADS with ended set. ADS then calls
        // adController.onFinish instead of checking chapter ads.
        playbackPlayer.getFinishChangeHandler().addValueChangeHandler(new ValueChangeHandler<PlayerFinishChange>() {
            @Override
            public void onValueChange(ValueChangeEvent<PlayerFinishChange> event) {
                playerStateStatusHandlerTrait.fireEvent(new ValueChangeEvent<PlayerStateStatus>(
                        new PlayerStateStatus(PlayerStateStatus.State.CONTENT_PLAYBACK_COMPLETE, currentPlaylist, currentSmilIndex, false)));
                PlayerStateData data = new PlayerStateData();
                data.setEnded(true);
                input(Action.PRE_ADS, data);
            }
        });

        playbackPlayer.getStartChangeHandler().addValueChangeHandler(new ValueChangeHandler<PlayerStartChange>() {
            @Override
            public void onValueChange(ValueChangeEvent<PlayerStartChange> playerStartChangeValueChangeEvent) {
                // The start event changes no state. It only opens the latch through
                // FINISH_MAIN_VID_INIT, which releases any delayed start waiting in delayedInit.
                input(Action.FINISH_MAIN_VID_INIT, new PlayerStateData());
            }
        });

        adController.getAdGroupFinishHandler().addValueChangeHandler(new ValueChangeHandler<AdGroupFinish>() {
            @Override
            public void onValueChange(ValueChangeEvent<AdGroupFinish> event) {
                // After an ad group, playback resumes. Entering PLAYBACK from ADS also rewinds to
                // the chapter beginning.
                input(Action.PLAYBACK, new PlayerStateData());
            }
        });
    }

    /**
     * The SMIL index and chapter change data travel with the input, so ADS can ask the ad
     * controller about that chapter.
     */
    private void fireAdStartAction(int smilIndex, PlayerChapterChangeData playerChapterChangeData) {
        PlayerStateData data = new PlayerStateData();
        data.setSMILIndex(smilIndex);
        data.setPlayerChapterChangeData(playerChapterChangeData);
        input(Action.PRE_ADS, data);
    }

    private void onStateChange(PlayerStateCore.State oldState, PlayerStateCore.State newState, PlayerStateData playerStateData) {
        Debug.get().log("PlayerStateAndroidImpl, change state: " + oldState + " --> " + newState);
        switch (newState) {
            case PRE_PLAYBACK:
                // Each new playlist resets initPlay and gets a fresh latch, so its content start
                // waits for its own main video to report in.
                initPlay = true;
                initLatch = new CountDownLatch(1);
                // The proxy stays on STANDBY while the playlist loads. The content control is
                // selected only on entering PLAYBACK.
                mediaPlayerControlProxy.switchPlayerType(MediaPlayerControlProxy.PlayerType.STANDBY);
                currentPlaylist = playerStateData.getPlaylist();
                adController.onPlay(currentPlaylist);
                hasPlaylistInfo.update(currentPlaylist);
                playbackPlayer.play(currentPlaylist);
                break;

            case PLAYBACK:
                Debug.get().info("PlayerStateAndroidImpl, entering playback state");
                // Chapter play is restored before the views are shown and the proxy is switched to
                // CONTENT.
                playbackPlayer.switchChapterPlay();
                canShowPlayer.show();
                canShowVideo.show();
                if (oldState == PlayerStateCore.State.ADS) {
                    Debug.get().info("PlayerStateAndroidImpl, resyncing chapters");
                    // Only a return from ADS rewinds to the chapter beginning. Other ways into
                    // PLAYBACK keep the current position.
                    playbackPlayer.returnToChapterBeginningSSA();
                }
                // Begin the playback of the main video
                mediaPlayerControlProxy.switchPlayerType(MediaPlayerControlProxy.PlayerType.CONTENT);
                hasControls.asCanManageControls().refresh();

                // A count above zero means the main video has not yet reported its start, so
                // resuming is left to a background wait of up to 10000 ms. Otherwise the pause
                // state saved on entering ADS is reapplied at once.
                if (initLatch.getCount() > 0) {
                    int playbackStartTimeout = 10000;
                    Debug.get().info(String.format("PlayerStateAndroidImpl, Starting delayed init thread with timeout of %s ms", playbackStartTimeout));
                    delayedInit(playbackStartTimeout, playerStateData);
                } else {
                    playbackPlayer.pause(isPausedCache);
                    Debug.get().info("PlayerStateAndroidImpl, playback state, notifying playback started");
                    playerStateStatusHandlerTrait.fireEvent(new ValueChangeEvent<PlayerStateStatus>(
                            new PlayerStateStatus(PlayerStateStatus.State.CONTENT_PLAYBACK_START, currentPlaylist, currentSmilIndex, isPausedCache)));
                }
                //Check to see if the playback is starting at the end of the playlist
                if (playbackPlayer.isDonePlaying()) {
                    // This runs after either branch: if the playlist is already done, playback is
                    // paused, the proxy returns to STANDBY and RELEASE_PLAYBACK_COMPLETE is fired.
                    Debug.get().info("PlayerStateAndroidImpl, playback state, switching to standby");
                    playbackPlayer.pause(true);
                    mediaPlayerControlProxy.switchPlayerType(MediaPlayerControlProxy.PlayerType.STANDBY);
                    playerStateStatusHandlerTrait.fireEvent(new ValueChangeEvent<PlayerStateStatus>(
                            new PlayerStateStatus(PlayerStateStatus.State.RELEASE_PLAYBACK_COMPLETE, currentPlaylist, currentSmilIndex, false)));
                }
                break;

            case PRE_STANDBY:
                mediaPlayerControlProxy.switchPlayerType(MediaPlayerControlProxy.PlayerType.STANDBY);
                break;

            case STANDBY:
                mediaPlayerControlProxy.switchPlayerType(MediaPlayerControlProxy.PlayerType.STANDBY);
                playbackPlayer.stopPlayback();
                canShowPlayer.show();
                canShowVideo.show();
                break;

            case PRE_ADS:
                // PRE_ADS does no work itself. It immediately forwards the same data as an ADS
                // request from inside this callback.
                input(Action.ADS, playerStateData);
                break;

            case ADS:
                Debug.get().info("PlayerStateAndroidImpl, entering ad state");
                // On the first ADS entry after PRE_PLAYBACK, initPlay is true, so the cache is
                // false and content will play on return. On later entries a user who paused, so
                // that isPlaying is false, gets a cache of true and stays paused when PLAYBACK
                // reapplies it.
                isPausedCache =  (initPlay) ? false : !chapteredMediaPlayerControl.asMediaPlayerControl().isPlaying();
                initPlay = false;

                // There are three cases. No ads and not ended goes straight back to PLAYBACK,
                // carrying only the chapter change data. Ads and not ended switches to ad play for
                // that index. Ended calls onFinish whatever hasAds says, with no state change
                // requested here.
                if(!adController.hasAds(playerStateData.getSMILIndex()) && !playerStateData.isEnded()) {
                    Debug.get().info("PlayerStateAndroidImpl No Ads to play");
                    PlayerStateData playingStateData = new PlayerStateData();
                    playingStateData.setPlayerChapterChangeData(playerStateData.getPlayerChapterChangeData());
                    input(Action.PLAYBACK, playingStateData);
                }
                else if(!playerStateData.isEnded()){
                    playbackPlayer.switchAdPlay(playerStateData.getSMILIndex());
                    adController.onChapterChange(playerStateData.getSMILIndex());
                } else {
                    adController.onFinish();
                }
                break;
        }
    }

    private void delayedInit(final long timeout,
                             final PlayerStateData playerStateData) {
        new Thread(new Runnable() {
            final long start = System.currentTimeMillis();

            @Override
            public void run() {
                try {
                    // await returns true only if FINISH_MAIN_VID_INIT arrived within the timeout.
                    // The resume is then submitted to the player thread rather than run on this
                    // waiting thread. On timeout only a warning is logged and the player is left
                    // as it is.
                    if (initLatch.await(timeout, TimeUnit.MILLISECONDS)) {
                        hasPlayerThread.getPlayerThread().asExecutorService().submit(new Runnable() {
                            @Override
                            public void run() {
                                Debug.get().info("PlayerStateAndroidImpl Executing delayed start after playerLoaded.");
                                playbackPlayer.pause(false);
                                playerStateStatusHandlerTrait.fireEvent(new ValueChangeEvent<PlayerStateStatus>(
                                        new PlayerStateStatus(PlayerStateStatus.State.CONTENT_PLAYBACK_START, currentPlaylist, currentSmilIndex, false)));
                                // Cleared here as well, so a later ADS entry reads the real
                                // playing state.
                                initPlay = false;
                            }
                        });
                    } else {
                        Debug.get().warn(String.format("PlayerStateAndroidImpl Timed out after %s ms, waiting for main video to load", timeout));
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the wait without resuming playback.
                    Debug.get().warn("PlayerStateAndroidImpl Thread got interrupted while waiting for player init complete");
                }
            }
        }).start();
    }

    @Override
    public void input(Action action, PlayerStateData data) {
        // Each action maps one-to-one to a state machine input, except FINISH_MAIN_VID_INIT. It
        // bypasses the state machine and only counts down the latch.
        switch (action) {
            case PRE_PLAYBACK:
                stateMachine.input(PlayerStateCore.Input.REQUEST_PRE_PLAYBACK, data);
                break;
            case PLAYBACK:
                stateMachine.input(PlayerStateCore.Input.REQUEST_PLAYBACK, data);
                break;
            case PRE_STANDBY:
                stateMachine.input(PlayerStateCore.Input.REQUEST_PRE_STANDBY, data);
                break;
            case STANDBY:
                stateMachine.input(PlayerStateCore.Input.REQUEST_STANDBY, data);
                break;
            case PRE_ADS:
                stateMachine.input(PlayerStateCore.Input.REQUEST_PRE_ADS, data);
                break;
            case ADS:
                stateMachine.input(PlayerStateCore.Input.REQUEST_ADS, data);
                break;
            case PAUSE:
                stateMachine.input(PlayerStateCore.Input.REQUEST_PAUSE, data);
                break;
            case FINISH_MAIN_VID_INIT:
                initLatch.countDown();
                break;
        }
    }

    @Override
    public HasValueChangeHandlers<PlayerStateStatus> getPlayerStateStatusHandler() {
        // Listeners register on this same trait, which receives the start, complete and release
        // status events.
        return playerStateStatusHandlerTrait;
    }
}
