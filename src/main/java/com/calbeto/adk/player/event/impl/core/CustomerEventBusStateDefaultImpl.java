/*
 * Turns raw player-state, release-state and ad-pod notifications into one ordered stream of clip
 * lifecycle events (starting, playing, ending) for listeners of getStateChangeHandlers. The
 * constructor subscribes to all three sources and starts a 50 ms timer. The handlers move a
 * private State machine and fire starting and ending events at once. The "playing" events come
 * only from the timer's monitorPlaying, which waits until the playback position has moved past the
 * clip's start. All handlers and the timer share the clip, playlist, position and state fields, so
 * each of them runs synchronized on this instance.
 */
package com.calbeto.adk.player.event.impl.core;

import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.adk.player.event.dispatcher.api.CustomerEventBusState;
import com.calbeto.adk.player.event.dispatcher.api.data.CustomerEventBusStateChange;
import com.calbeto.event.HandlerRegistration;
import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.event.HasValueChangeHandlersTrait;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.ads.api.AdPlaybackState;
import com.calbeto.pdk.ads.api.AdvertiserImplementationShared;
import com.calbeto.pdk.ads.api.HasAdvertiserImplementations;
import com.calbeto.pdk.playback.api.metrics.HasPlaybackMetrics;
import com.calbeto.pdk.smil.api.shared.data.Clip;
import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.pdk.state.api.PlayerState;
import com.calbeto.pdk.state.api.PlayerStateStatus;
import com.calbeto.pdk.state.api.ReleaseState;
import com.calbeto.pdk.state.api.ReleaseStateStatus;
import com.calbeto.util.log.debug.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;
import javax.inject.Named;

public class CustomerEventBusStateDefaultImpl implements CustomerEventBusState, Lifecycle
{
  /**
   * Holds every registration made in the constructor so that destroy can detach all of them.
   */
  private final List<HandlerRegistration> handlerRegistrations = new ArrayList<HandlerRegistration>();
  /**
   * Outgoing channel: each fireEvent here reaches the listeners added through
   * getStateChangeHandlers.
   */
  private final HasValueChangeHandlers<CustomerEventBusStateChange> stateChangeHandler = new HasValueChangeHandlersTrait<CustomerEventBusStateChange>();
  private final BaseClipToClipCopier baseClipToClipCopier = new BaseClipToClipCopier();

  /**
   * Ad start detection polls this source (STARTING_AD case), while content start detection polls
   * videoKernelPlaybackMetrics.
   */
  private final HasPlaybackMetrics playerStatePlaybackMetrics;
  private final HasPlaybackMetrics videoKernelPlaybackMetrics;
  /**
   * Ticks run on the Timer's own background thread, concurrently with the event callbacks.
   */
  private final Timer timer = new Timer();

  private Clip lastAdClip;
  private Clip lastContentClip;
  private State state = State.RESTING;
  private Playlist currentPlaylist;
  /**
   * -1 until a clip start records a real position; the monitor compares each new reading against
   * the previous one.
   */
  private long lastContentCurrentPosition = -1;
  private long lastAdCurrentPosition = -1;

  /**
   * Starts at RESTING; only a release-state PLAYING moves it on, so player and ad events arriving
   * before that are ignored.
   */
  private enum State
  {
    RESTING,
    LOADING_RELEASE,
    STARTING_AD,
    PLAYING_AD,
    ENDING_AD,
    STARTING_CONTENT,
    PLAYING_CONTENT,
    ENDING_CONTENT,
    ENDING_RELEASE
  }

  @Inject
  public CustomerEventBusStateDefaultImpl(PlayerState playerState,
                                          ReleaseState releaseState,
                                          HasAdvertiserImplementations hasAdvertiserImplementations,
                                          @Named("playerStatePlaybackMetrics") HasPlaybackMetrics playerStatePlaybackMetrics,
                                          @Named("videoKernelPlaybackMetrics") HasPlaybackMetrics videoKernelPlaybackMetrics)
  {
    this.playerStatePlaybackMetrics = playerStatePlaybackMetrics;
    this.videoKernelPlaybackMetrics = videoKernelPlaybackMetrics;

    handlerRegistrations.add(playerState.getPlayerStateStatusHandler().addValueChangeHandler(
      new ValueChangeHandler<PlayerStateStatus>()
      {
        @Override
        public void onValueChange(ValueChangeEvent<PlayerStateStatus> event)
        {
          playerStateHandler(event.getValue());
        }
      }));

    handlerRegistrations.add(releaseState.getReleaseStateStatusHandler().addValueChangeHandler(
      new ValueChangeHandler<ReleaseStateStatus>()
      {
        @Override
        public void onValueChange(ValueChangeEvent<ReleaseStateStatus> event)
        {
          releaseStateHandler(event.getValue());
        }
      }));

    // Every advertiser implementation gets its own listener, but all of them feed the same
    // advertiserStateHandler and so the same state machine.
    for (AdvertiserImplementationShared advertiserImplementationShared : hasAdvertiserImplementations.getAdvertiserImplementations())
    {
      handlerRegistrations.add(
        advertiserImplementationShared.addEventListener(
          new ValueChangeHandler<AdPlaybackState>()
          {
            @Override
            public void onValueChange(ValueChangeEvent<AdPlaybackState> adPlaybackStateValueChangeEvent)
            {
              advertiserStateHandler(adPlaybackStateValueChangeEvent.getValue());
            }
          }));
    }

    // First tick runs immediately, then every 50 ms until destroy cancels the timer.
    timer.scheduleAtFixedRate(new TimerTask()
    {
      @Override
      public void run()
      {
        monitorPlaying();
      }
    }, 0, 50);
  }


  /**
   * Only acts in STARTING_CONTENT or STARTING_AD; it moves the machine to the matching PLAYING
   * state once playback has visibly begun, and every other state is a no-op tick.
   */
  private synchronized void monitorPlaying()
  {
    switch (state)
    {
      case STARTING_CONTENT:
        long currentPosition = videoKernelPlaybackMetrics.getPlaybackMetrics().getCurrentPosition();

        Debug.get().log("CustomerEventBusStateDefaultImpl, monitorPlaying:  current position: " + currentPosition + ", clip start time: " + lastContentClip.getStartTime());

        // Example with start time 0: readings 0 then 120 fire playing on the second tick. Readings
        // 120 then 120 while isPlaying is true are skipped as a stalled position. A reading past
        // the start while not playing still fires.
        if (currentPosition > lastContentClip.getStartTime() && lastContentCurrentPosition == currentPosition && videoKernelPlaybackMetrics.getPlaybackMetrics().isPlaying())
        {
          // ignore
        }
        else if (currentPosition > lastContentClip.getStartTime())
        {
          handlePlayingClip(currentPlaylist, lastContentClip);
          state = State.PLAYING_CONTENT;
        }

        // Saved on every tick, including ignored ones, so the next tick compares against the
        // latest reading.
        lastContentCurrentPosition = currentPosition;
        break;

      case STARTING_AD:
        currentPosition = playerStatePlaybackMetrics.getPlaybackMetrics().getCurrentPosition();

        Debug.get().log("CustomerEventBusStateDefaultImpl, monitorPlaying:  current position: " + currentPosition + ", clip start time: " + lastAdClip.getStartTime());

        if (currentPosition > lastAdClip.getStartTime())
        {
          // Unlike the content case, an ad is treated as playing only when the position changed
          // since the previous tick, whatever isPlaying reports.
          if (lastAdCurrentPosition != currentPosition)
          {
            handlePlayingClip(currentPlaylist, lastAdClip);
            state = State.PLAYING_AD;
          }
        }

        lastAdCurrentPosition = currentPosition;
        break;

      default:
        break;
    }
  }

  /**
   * Pod start opens an ad clip from PLAYING_CONTENT, LOADING_RELEASE, ENDING_CONTENT or ENDING_AD.
   * Pod end closes it only from PLAYING_AD. Every other combination is dropped.
   */
  private synchronized void advertiserStateHandler(AdPlaybackState adPlaybackState)
  {
    Debug.get().log("CustomerEventBusStateDefaultImpl, state: " + state + ", advertiser state change: " + adPlaybackState.getState() + ", clip index: " + adPlaybackState.getClip().getClipIndex());

    switch (adPlaybackState.getState())
    {
      case ON_AD_POD_START:
        switch (state)
        {
          case PLAYING_CONTENT:
            // Content interrupted by an ad pod gets its ENDING_CLIP before the ad's starting
            // events are fired.
            handleEndingClip(adPlaybackState.getPlaylist(), lastContentClip);
            lastAdClip = adPlaybackState.getClip();
            handleStartingClip(adPlaybackState.getPlaylist(), lastAdClip);
            currentPlaylist = adPlaybackState.getPlaylist();
            // Baseline reading, so the monitor needs a position change after this moment before it
            // reports the ad as playing.
            lastAdCurrentPosition = playerStatePlaybackMetrics.getPlaybackMetrics().getCurrentPosition();
            state = State.STARTING_AD;
            break;

          case LOADING_RELEASE:
          case ENDING_CONTENT:
            lastAdClip = adPlaybackState.getClip();
            handleStartingClip(adPlaybackState.getPlaylist(), lastAdClip);
            currentPlaylist = adPlaybackState.getPlaylist();
            lastAdCurrentPosition = playerStatePlaybackMetrics.getPlaybackMetrics().getCurrentPosition();
            state = State.STARTING_AD;
            break;

          case ENDING_AD:
            lastAdClip = adPlaybackState.getClip();
            handleStartingClip(adPlaybackState.getPlaylist(), lastAdClip);
            currentPlaylist = adPlaybackState.getPlaylist();
            lastAdCurrentPosition = playerStatePlaybackMetrics.getPlaybackMetrics().getCurrentPosition();
            state = State.STARTING_AD;
            break;

          default:
            break;
        }
        break;

      case ON_AD_POD_END:
        switch (state)
        {
          case PLAYING_AD:
            // A pod ending while still in STARTING_AD produces no ENDING_CLIP, since playing was
            // never observed.
            handleEndingClip(adPlaybackState.getPlaylist(), lastAdClip);
            state = State.ENDING_AD;
            break;

          default:
            break;
        }
        break;

      default:
        break;
    }
  }

  /**
   * Loading or setting a new release closes whichever clip is playing. A release PLAYING resets
   * the machine to LOADING_RELEASE from any state and announces it.
   */
  private synchronized void releaseStateHandler(ReleaseStateStatus releaseStateStatus)
  {
    Debug.get().log("CustomerEventBusStateDefaultImpl, release state change: " + releaseStateStatus.getState());

    switch (releaseStateStatus.getState())
    {
      case LOADING_RELEASE:
      case SETTING_RELEASE:
        switch (state)
        {
          case PLAYING_CONTENT:
            handleEndingClip(releaseStateStatus.getPlaylist(), lastContentClip);
            state = State.ENDING_CONTENT;
            break;

          case PLAYING_AD:
            handleEndingClip(releaseStateStatus.getPlaylist(), lastAdClip);
            state = State.ENDING_AD;
            break;

          default:
            break;
        }
        break;

      case PLAYING:
        state = State.LOADING_RELEASE;
        // The clip is null here because no clip has been chosen yet for the new release.
        stateChangeHandler.fireEvent(new ValueChangeEvent<CustomerEventBusStateChange>(new CustomerEventBusStateChange(CustomerEventBusStateChange.State.LOADING_RELEASE, releaseStateStatus.getPlaylist(), null)));
        break;

      default:
        break;
    }
  }

  /**
   * Clip index and playlist come from the status, and asClip builds the Clip that later events
   * carry. Release completion is announced from any state.
   */
  private synchronized void playerStateHandler(PlayerStateStatus playerStateStatus)
  {
    Debug.get().log("CustomerEventBusStateDefaultImpl, state: " + state + ", player state change: " + playerStateStatus.getState() + ", clip index: " + playerStateStatus.getClipIndex());

    Playlist playlist = playerStateStatus.getPlaylist();
    int clipIndex = playerStateStatus.getClipIndex();

    switch (playerStateStatus.getState())
    {
      case CONTENT_PLAYBACK_START:
        switch (state)
        {
          case PLAYING_CONTENT:
            // A new content start while content is playing first ends the old clip, then starts
            // the new one.
            handleEndingClip(playlist, lastContentClip);
            lastContentClip = baseClipToClipCopier.asClip(playlist, clipIndex);
            handleStartingClip(playlist, lastContentClip);
            // Baseline for the monitor's stalled-position check on the new content clip.
            lastContentCurrentPosition = videoKernelPlaybackMetrics.getPlaybackMetrics().getCurrentPosition();
            currentPlaylist = playlist;
            state = State.STARTING_CONTENT;
            break;

          // A content clip after another content clip's end, with no ad between, starts like
          // the first one.
          case LOADING_RELEASE:
          case ENDING_CONTENT:
            lastContentClip = baseClipToClipCopier.asClip(playlist, clipIndex);
            handleStartingClip(playlist, lastContentClip);
            lastContentCurrentPosition = videoKernelPlaybackMetrics.getPlaybackMetrics().getCurrentPosition();
            currentPlaylist = playlist;
            state = State.STARTING_CONTENT;
            break;

          case ENDING_AD:
            // After an ad, content is started again only when asClip yields a different reference
            // from lastContentClip.
            Clip newClip = baseClipToClipCopier.asClip(playlist, clipIndex);
            if (lastContentClip != newClip)
            {
              lastContentClip = newClip;
              handleStartingClip(playlist, lastContentClip);
              lastContentCurrentPosition = videoKernelPlaybackMetrics.getPlaybackMetrics().getCurrentPosition();
              currentPlaylist = playlist;
              state = State.STARTING_CONTENT;
            }
            break;

          default:
            break;
        }
        break;

      case CONTENT_PLAYBACK_COMPLETE:
        switch (state)
        {
          case PLAYING_CONTENT:
            handleEndingClip(playlist, lastContentClip);
            state = State.ENDING_CONTENT;
            break;

          default:
            break;
        }
        break;

      case RELEASE_PLAYBACK_COMPLETE:
        // The event fires before the state changes, so listeners run while the machine still holds
        // its previous state.
        stateChangeHandler.fireEvent(new ValueChangeEvent<CustomerEventBusStateChange>(new CustomerEventBusStateChange(CustomerEventBusStateChange.State.ENDING_RELEASE, playlist, null)));
        state = State.ENDING_RELEASE;
        break;

      default:
        break;
    }
  }

  /**
   * Listeners always see the three starting phases back to back, in PRE, main, POST order, for the
   * same playlist and clip.
   */
  private synchronized void handleStartingClip(Playlist playlist, Clip clip)
  {
    Debug.get().log("CustomerEventBusStateDefaultImpl, handle starting clip " + clip.getClipIndex());

    stateChangeHandler.fireEvent(new ValueChangeEvent<CustomerEventBusStateChange>(new CustomerEventBusStateChange(CustomerEventBusStateChange.State.PRE_STARTING_CLIP, playlist, clip)));
    stateChangeHandler.fireEvent(new ValueChangeEvent<CustomerEventBusStateChange>(new CustomerEventBusStateChange(CustomerEventBusStateChange.State.STARTING_CLIP, playlist, clip)));
    stateChangeHandler.fireEvent(new ValueChangeEvent<CustomerEventBusStateChange>(new CustomerEventBusStateChange(CustomerEventBusStateChange.State.POST_STARTING_CLIP, playlist, clip)));
  }

  /**
   * Fired only from monitorPlaying, as four phases in PRE, main, POST, POST2 order.
   */
  private synchronized void handlePlayingClip(Playlist playlist, Clip clip)
  {
    Debug.get().log("CustomerEventBusStateDefaultImpl, handle playing clip " + clip.getClipIndex());

    stateChangeHandler.fireEvent(new ValueChangeEvent<CustomerEventBusStateChange>(new CustomerEventBusStateChange(CustomerEventBusStateChange.State.PRE_PLAYING_CLIP, playlist, clip)));
    stateChangeHandler.fireEvent(new ValueChangeEvent<CustomerEventBusStateChange>(new CustomerEventBusStateChange(CustomerEventBusStateChange.State.PLAYING_CLIP, playlist, clip)));
    stateChangeHandler.fireEvent(new ValueChangeEvent<CustomerEventBusStateChange>(new CustomerEventBusStateChange(CustomerEventBusStateChange.State.POST_PLAYING_CLIP, playlist, clip)));
    stateChangeHandler.fireEvent(new ValueChangeEvent<CustomerEventBusStateChange>(new CustomerEventBusStateChange(CustomerEventBusStateChange.State.POST2_PLAYING_CLIP, playlist, clip)));
  }

  /**
   * A single ENDING_CLIP event. Callers invoke it before moving the state on.
   */
  private synchronized void handleEndingClip(Playlist playlist, Clip clip)
  {
    Debug.get().log("CustomerEventBusStateDefaultImpl, handle ending clip " + clip.getClipIndex());

    stateChangeHandler.fireEvent(new ValueChangeEvent<CustomerEventBusStateChange>(new CustomerEventBusStateChange(CustomerEventBusStateChange.State.ENDING_CLIP, playlist, clip)));
  }

  @Override
  public HasValueChangeHandlers<CustomerEventBusStateChange> getStateChangeHandlers()
  {
    return stateChangeHandler;
  }

  /**
   * The bus is its own lifecycle, so destroy on the returned object stops the timer and
   * unregisters the handlers.
   */
  @Override
  public Lifecycle getLifecycle()
  {
    return this;
  }

  @Override
  public synchronized void destroy()
  {
    timer.cancel();

    // Removes from the front until empty, so each registration is detached exactly once and the
    // list ends empty.
    while (!handlerRegistrations.isEmpty())
    {
      handlerRegistrations.remove(0).removeHandler();
    }
  }

  /**
   * Pausing does not stop the timer; ticks in a non-STARTING state simply do nothing.
   */
  @Override
  public void onPause()
  {
  }

  @Override
  public void onResume()
  {
  }
}
