/*
 * Runs a release's lifecycle as a state machine: a load request fetches release JSON and shows a
 * warming overlay with its thumbnail, while a set request fetches a SMIL playlist and hands it to
 * playback. A new request that arrives while a fetch is running cancels that fetch first. Public
 * actions enter through input; the machine reports each change to onStateChange, which starts or
 * cancels fetches and drives the overlay, warmer and playback. Service callbacks reach the machine
 * only through inputOnPlayerThread, which queues them on the player thread and drops answers from
 * superseded fetches. The pending URI fields carry the waiting request across a cancel until the
 * cancelled callback replays it.
 */
package com.calbeto.pdk.state.impl.shared;

import com.calbeto.adk.player.thread.api.HasPlayerThread;
import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.event.HasValueChangeHandlersTrait;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.pdk.smil.service.api.shared.SMILService;
import com.calbeto.pdk.smil.service.api.shared.SMILServiceValue;
import com.calbeto.pdk.state.api.ControlPlayback;
import com.calbeto.pdk.state.api.OverlayHider;
import com.calbeto.pdk.state.api.ReleaseState;
import com.calbeto.pdk.state.api.ReleaseStateData;
import com.calbeto.pdk.state.api.ReleaseStateStatus;
import com.calbeto.pdk.state.api.ReleaseWarmer;
import com.calbeto.service.json.api.JSONService;
import com.calbeto.service.json.api.JSONServiceValue;
import com.calbeto.state.dsl.Function;
import com.calbeto.state.dsl.OnInput;
import com.calbeto.state.dsl.StateExit;
import com.calbeto.state.dsl.StateMachine;

import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;

public class PlayerStateDefaultImpl implements ReleaseState
{
  final private ControlPlayback controlPlayback;
  final private OverlayHider overlayHider;
  final private ReleaseWarmer releaseWarmer;
  final private JSONService jsonService;
  final private SMILService smilService;
  final private HasPlayerThread hasPlayerThread;
  /**
   * Listeners registered here are told when a playlist is handed to playback.
   */
  final private HasValueChangeHandlers<ReleaseStateStatus> releaseStateStatusHandler = new HasValueChangeHandlersTrait<ReleaseStateStatus>();
  /**
   * Counts the fetches started; a service callback is acted on only if it answers the latest one.
   */
  private int currentRequest;
  /**
   * Handles of the latest SMIL and JSON fetches, kept so the cancelling states can cancel them.
   */
  private SMILService.CallbackRegistration setReleaseCallbackRegistration;
  private JSONService.CallbackRegistration loadReleaseCallbackRegistration;
  /**
   * The release waiting behind a cancel; the cancelling states fill these and the onCancelled
   * callbacks read them back.
   */
  private URL pendingReleaseURI;
  private URL pendingOriginalReleaseURI;

  /**
   * STARTING is both the first state and where fetch errors lead; each CANCELING state names the
   * fetch being cancelled and the kind of request waiting behind it.
   */
  private enum State {
    STARTING,
    LOADING_RELEASE,
    CANCELING_LOADING_RELEASE_FOR_SET_RELEASE,
    CANCELING_LOADING_RELEASE_FOR_LOAD_RELEASE,
    SHOWING_OVERLAY,
    SETTING_RELEASE,
    CANCELING_SETTING_RELEASE_FOR_SET_RELEASE,
    CANCELING_SETTING_RELEASE_FOR_LOAD_RELEASE,
    SETTING_WARMED_RELEASE,
    PLAYING_RELEASE
  }

  /**
   * The REQUEST inputs come from input, or from SETTING_WARMED_RELEASE; the COMPLETE, CANCELED and
   * ERROR inputs come only from service callbacks.
   */
  private enum Input {
    REQUEST_SET_RELEASE,
    COMPLETE_SET_RELEASE,
    CANCELED_SET_RELEASE,
    ERROR_SET_RELEASE,
    REQUEST_LOAD_RELEASE,
    COMPLETE_LOAD_RELEASE,
    CANCELED_LOAD_RELEASE,
    REQUEST_SET_WARMED_RELEASE,
    ERROR_LOAD_RELEASE
  }

  private final StateMachine<State, Input, ReleaseStateData> stateMachine;

  @Inject
  public PlayerStateDefaultImpl(ControlPlayback controlPlayback, OverlayHider overlayHider, ReleaseWarmer releaseWarmer, JSONService jsonService, SMILService smilService, HasPlayerThread hasPlayerThread)
  {
    this.controlPlayback = controlPlayback;
    this.overlayHider = overlayHider;
    this.releaseWarmer = releaseWarmer;
    this.jsonService = jsonService;
    this.smilService = smilService;
    this.hasPlayerThread = hasPlayerThread;

    // Inputs not listed for a state have no transition defined here, for example any request
    // during a CANCELING state. Example: load, then set before the JSON arrives, goes
    // LOADING_RELEASE, CANCELING_LOADING_RELEASE_FOR_SET_RELEASE, then on CANCELED_LOAD_RELEASE to
    // SETTING_RELEASE with the pending URIs.
    this.stateMachine = new StateMachine<State, Input, ReleaseStateData>()
            .init(State.STARTING)

              .define(State.STARTING)
                .when(Input.REQUEST_LOAD_RELEASE).change(State.LOADING_RELEASE)
                .when(Input.REQUEST_SET_RELEASE).change(State.SETTING_RELEASE)
              .end()
              .define(State.LOADING_RELEASE)
                .when(Input.REQUEST_LOAD_RELEASE).change(State.CANCELING_LOADING_RELEASE_FOR_LOAD_RELEASE)
                .when(Input.REQUEST_SET_RELEASE).change(State.CANCELING_LOADING_RELEASE_FOR_SET_RELEASE)
                .when(Input.COMPLETE_LOAD_RELEASE).change(State.SHOWING_OVERLAY)
                .when(Input.ERROR_LOAD_RELEASE).change(State.STARTING)
              .end()
              .define(State.CANCELING_LOADING_RELEASE_FOR_LOAD_RELEASE)
                .when(Input.CANCELED_LOAD_RELEASE).change(State.LOADING_RELEASE)
              .end()
              .define(State.CANCELING_LOADING_RELEASE_FOR_SET_RELEASE)
                .when(Input.CANCELED_LOAD_RELEASE).change(State.SETTING_RELEASE)
              .end()
                .define(State.SHOWING_OVERLAY)
                .when(Input.REQUEST_LOAD_RELEASE).change(State.LOADING_RELEASE)
                .when(Input.REQUEST_SET_RELEASE).change(State.SETTING_RELEASE)
                .when(Input.REQUEST_SET_WARMED_RELEASE).change(State.SETTING_WARMED_RELEASE)
                .end()
              .define(State.SETTING_RELEASE)
                .when(Input.REQUEST_LOAD_RELEASE).change(State.CANCELING_SETTING_RELEASE_FOR_LOAD_RELEASE)
                .when(Input.REQUEST_SET_RELEASE).change(State.CANCELING_SETTING_RELEASE_FOR_SET_RELEASE)
                .when(Input.COMPLETE_SET_RELEASE).change(State.PLAYING_RELEASE)
                .when(Input.ERROR_SET_RELEASE).change(State.STARTING)
              .end()
              .define(State.SETTING_WARMED_RELEASE)
                .when(Input.REQUEST_SET_RELEASE).change(State.SETTING_RELEASE)
              .end()
              .define(State.CANCELING_SETTING_RELEASE_FOR_LOAD_RELEASE)
                .when(Input.CANCELED_SET_RELEASE).change(State.LOADING_RELEASE)
              .end()
              .define(State.CANCELING_SETTING_RELEASE_FOR_SET_RELEASE)
                .when(Input.CANCELED_SET_RELEASE).change(State.SETTING_RELEASE)
              .end()
              .define(State.PLAYING_RELEASE)
                .when(Input.REQUEST_SET_RELEASE).change(State.SETTING_RELEASE)
                .when(Input.REQUEST_LOAD_RELEASE).change(State.LOADING_RELEASE)
              .end()
              .call(new Function<State, ReleaseStateData>() {
              // State changes are routed to onStateChange along with the data carried by the
              // input.
              @Override
              public void when(State oldState, State newState, ReleaseStateData data) { PlayerStateDefaultImpl.this.onStateChange(oldState, newState, data); }
            })
            .call(new OnInput<State, ReleaseStateData>() {
              // Inputs themselves trigger no work beyond the transition.
              @Override
              public void when(State state, ReleaseStateData data) {}
            })
            .allow(new StateExit<State, ReleaseStateData>() {
              @Override
              public boolean when(State oldState, State newState, ReleaseStateData data)
              {
                // Every exit is allowed, so each listed transition goes ahead.
                return true; // change to relflect any necessary validation
              }
            })
            .end();
  }

  @Override
  public void input(Action action, ReleaseStateData releaseStateData)
  {
    // Only these three request actions are mapped; any other Action value does nothing.
    switch (action)
    {
      case REQUEST_SET_RELEASE:
        stateMachine.input(Input.REQUEST_SET_RELEASE, releaseStateData);
        break;
      case REQUEST_SET_WARMED_RELEASE:
        stateMachine.input(Input.REQUEST_SET_WARMED_RELEASE, releaseStateData);
        break;
      case REQUEST_LOAD_RELEASE:
        stateMachine.input(Input.REQUEST_LOAD_RELEASE, releaseStateData);
        break;
    }
  }

  /**
   * Runs the entry work of newState; oldState is not used, and releaseStateData is whatever the
   * triggering input carried.
   */
  private void onStateChange(State oldState, State newState, ReleaseStateData releaseStateData)
  {
    switch (newState)
    {
      case STARTING:
        break;
      case LOADING_RELEASE:
        // Playback stops before the fetch, and the bump to currentRequest makes queued callbacks
        // from earlier fetches stale; loadRequest keeps this fetch's number.
        controlPlayback.stopPlayback();
        final int loadRequest = ++currentRequest;
        loadReleaseCallbackRegistration = jsonService.get(releaseStateData.getReleaseURI(), releaseStateData.getOriginalReleaseURI(), new JSONService.Callback()
        {
          @Override
          public void onSuccess(JSONServiceValue jsonServiceValue)
          {
            try {
              ReleaseStateData releaseStateData = new ReleaseStateData();
              // A malformed thumbnail string turns the whole success into ERROR_LOAD_RELEASE,
              // which leads back to STARTING.
              releaseStateData.setWarmingOverlayThumbnailURI(new URL(jsonServiceValue.getRelease().getDefaultThumbnailUrl()));
              releaseStateData.setReleaseURI(jsonServiceValue.getConvertedReleaseURI());
              releaseStateData.setOriginalReleaseURI(jsonServiceValue.getOriginalReleaseURI());
              inputOnPlayerThread(loadRequest, Input.COMPLETE_LOAD_RELEASE, releaseStateData);
            } catch (MalformedURLException e) {
              inputOnPlayerThread(loadRequest, Input.ERROR_LOAD_RELEASE, null);
            }


          }

          @Override
          public void onFailure(Throwable failure)
          {
            inputOnPlayerThread(loadRequest, Input.ERROR_LOAD_RELEASE, null);
          }

          @Override
          public void onCancelled(JSONServiceValue jsonServiceValue)
          {
            // The cancelling states do not bump currentRequest, so this callback still matches; it
            // replays the waiting request, moving the machine on to LOADING_RELEASE or
            // SETTING_RELEASE with the pending URIs.
            ReleaseStateData releaseStateData = new ReleaseStateData();
            releaseStateData.setReleaseURI(pendingReleaseURI);
            releaseStateData.setOriginalReleaseURI(pendingOriginalReleaseURI);
            inputOnPlayerThread(loadRequest, Input.CANCELED_LOAD_RELEASE, releaseStateData);
          }
        });
        break;
      case CANCELING_LOADING_RELEASE_FOR_SET_RELEASE:
        // The waiting request is saved before the cancel because onCancelled reads it from these
        // fields.
        pendingReleaseURI = releaseStateData.getReleaseURI();
        pendingOriginalReleaseURI = releaseStateData.getOriginalReleaseURI();
        loadReleaseCallbackRegistration.cancel();
        break;
      // Same steps as the previous case; only the state reached after CANCELED_LOAD_RELEASE
      // differs.
      case CANCELING_LOADING_RELEASE_FOR_LOAD_RELEASE:
        pendingReleaseURI = releaseStateData.getReleaseURI();
        pendingOriginalReleaseURI = releaseStateData.getOriginalReleaseURI();
        loadReleaseCallbackRegistration.cancel();
        break;
      case SHOWING_OVERLAY:
        // The original release URL goes to the warmer, so a later REQUEST_SET_WARMED_RELEASE can
        // set it without another JSON fetch.
        overlayHider.showWarming(releaseStateData.getWarmingOverlayThumbnailURI());
        releaseWarmer.warm(releaseStateData.getOriginalReleaseURI());
        break;
      case SETTING_RELEASE:
        // As in loading, playback stops and a new request number is taken; the warming overlay is
        // also hidden before the SMIL fetch.
        controlPlayback.stopPlayback();
        overlayHider.hideWarming();
        final int setRequest = ++currentRequest;
        setReleaseCallbackRegistration = smilService.get(releaseStateData.getReleaseURI(), new SMILService.Callback()
        {
          @Override
          public void onSuccess(SMILServiceValue smilServiceValue)
          {
            // Only the playlist and release URI travel on; PLAYING_RELEASE reads just the
            // playlist.
            ReleaseStateData releaseStateData = new ReleaseStateData();
            releaseStateData.setPlaylist(smilServiceValue.getPlaylist());
            releaseStateData.setReleaseURI(smilServiceValue.getReleaseURI());
            inputOnPlayerThread(setRequest, Input.COMPLETE_SET_RELEASE, releaseStateData);
          }

          @Override
          public void onFailure(Throwable failure)
          {
            inputOnPlayerThread(setRequest, Input.ERROR_SET_RELEASE, null);
          }

          @Override
          public void onCancelled(SMILServiceValue smilServiceValue)
          {
            ReleaseStateData releaseStateData = new ReleaseStateData();
            releaseStateData.setReleaseURI(pendingReleaseURI);
            releaseStateData.setOriginalReleaseURI(pendingOriginalReleaseURI);
            inputOnPlayerThread(setRequest, Input.CANCELED_SET_RELEASE, releaseStateData);
          }
        });

        break;
      case SETTING_WARMED_RELEASE:
        // The warmer supplies the URL with the SMIL query parameters and the original URL; feeding
        // REQUEST_SET_RELEASE directly, not through the player thread, moves this state straight
        // on to SETTING_RELEASE.
        ReleaseStateData warmedReleaseStateData = new ReleaseStateData();
        warmedReleaseStateData.setReleaseURI(releaseWarmer.getReleaseURI());
        warmedReleaseStateData.setOriginalReleaseURI(releaseWarmer.getOriginalReleaseURI());
        stateMachine.input(Input.REQUEST_SET_RELEASE,warmedReleaseStateData);
        break;
      case CANCELING_SETTING_RELEASE_FOR_SET_RELEASE:
        // These are the set-fetch counterparts of the load cancel states, again saving the waiting
        // URIs before the cancel.
        pendingReleaseURI = releaseStateData.getReleaseURI();
        pendingOriginalReleaseURI = releaseStateData.getOriginalReleaseURI();
        setReleaseCallbackRegistration.cancel();
        break;
      case CANCELING_SETTING_RELEASE_FOR_LOAD_RELEASE:
        pendingReleaseURI = releaseStateData.getReleaseURI();
        pendingOriginalReleaseURI = releaseStateData.getOriginalReleaseURI();
        setReleaseCallbackRegistration.cancel();
        break;
      case PLAYING_RELEASE:
        // Hands the fetched playlist to playback, after telling the listeners which playlist it is.
        releaseStateStatusHandler.fireEvent(new ValueChangeEvent<ReleaseStateStatus>(new ReleaseStateStatus(releaseStateData.getPlaylist(), ReleaseStateStatus.State.PLAYING)));
        controlPlayback.load(releaseStateData.getPlaylist());
        break;
    }
  }

  /**
   * Service callbacks arrive on the services' threads; the machine takes them on the player
   * thread, and only from the latest fetch.
   */
  private void inputOnPlayerThread(final int request, final Input input, final ReleaseStateData releaseStateData)
  {
    hasPlayerThread.getPlayerThread().asExecutorService().submit(new Runnable()
    {
      @Override
      public void run()
      {
        // Callbacks tagged with an older number are discarded. Example: if a load took request 3
        // and a later set took request 4, a queued callback tagged 3 is dropped.
        if (request == currentRequest)
        {
          stateMachine.input(input, releaseStateData);
        }
      }
    });
  }

  @Override
  public HasValueChangeHandlers<ReleaseStateStatus> getReleaseStateStatusHandler()
  {
    // Callers register here to hear when a playlist is handed to playback.
    return releaseStateStatusHandler;
  }
}
