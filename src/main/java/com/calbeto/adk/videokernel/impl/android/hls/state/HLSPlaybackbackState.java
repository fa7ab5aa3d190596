/*
 * Drives an HLS player's view and playback steps by turning public calls and completion events
 * from the injected collaborators into inputs for an HLSStateMachine, then reacting to its state
 * changes by calling those collaborators. Each public method and each show, hide or build event
 * builds a fresh Data snapshot from the cached last* fields and feeds it to the machine as one
 * input. onStateInput updates those caches, onStateChange runs the entry action of the new state,
 * and onStateExit can block one transition. From rest, a start runs through load, start, build,
 * media load, mask, playback start, unmask and then PLAYING, with each step waiting on a
 * completion event or update call.
 */
package com.calbeto.adk.videokernel.impl.android.hls.state;

import com.calbeto.adk.lifecycle.HasLifecycle;
import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.state.dsl.Function;
import com.calbeto.state.dsl.OnInput;
import com.calbeto.state.dsl.StateExit;
import com.calbeto.util.log.debug.Debug;

import java.net.URL;

/**
 * State management and synchronization of async operations, while players remain loosely-coupled.
 * This class is the brains of the HLS stream player.
 *
 */
public class HLSPlaybackbackState implements HasLifecycle {
    /**
     * Collaborators that do the actual view and player work; this class only decides when to call
     * them, and the show, hide and build collaborators also report completion back as inputs.
     */
    private final CanShow canShow;
    private final CanHide canHide;
    private final CanStart canStart;
    private final CanSeek canSeek;
    private final CanBuild canBuild;
    private final CanLoad canLoad;
    private final CanDestroy canDestroy;
    private final Lifecycle lifecycle;
    /**
     * The same instance is handed to the lifecycle object, so destroy() feeds this machine.
     */
    private final HLSStateMachine stateMachine = new HLSStateMachine();

    /**
     * Cached values from the latest load request and position update; inputs copy them into their
     * Data, so later states can still reach the URI and offset that load() supplied.
     */
    private URL lastMediaURI;
    private int lastLoadMediaOffset;
    private int lastCurrentPosition;
    /**
     * A start request remembered while the machine cannot start yet; onStateExit clears it on
     * leaving either loading state or on entering PLAYING.
     */
    private boolean lastStartRequested;
    /**
     * Set on every state change to whether the new state is PLAYING, and read by isPlaying().
     */
    private boolean playing;

    public HLSPlaybackbackState(final CanShow canShow,
                                final CanHide canHide,
                                final CanStart canStart,
                                final CanSeek canSeek,
                                final CanBuild canBuild,
                                final CanLoad canLoad,
                                final CanDestroy canDestroy) {
        this.canShow = canShow;
        this.canHide = canHide;
        this.canStart = canStart;
        this.canSeek = canSeek;
        this.canBuild = canBuild;
        this.canLoad = canLoad;
        this.canDestroy = canDestroy;
        this.lifecycle = new LifecycleDefaultImpl(this.stateMachine);

        // State changes are routed to onStateChange, inputs to onStateInput, and proposed
        // transitions to onStateExit, whose boolean result is returned to the machine through
        // allow.
        stateMachine
                .call(new Function<HLSStateMachine.State, HLSStateMachine.Data>() {
                    public void when(final HLSStateMachine.State oldState,
                                     final HLSStateMachine.State newState,
                                     final HLSStateMachine.Data data) {
                        onStateChange(oldState, newState, data);
                    }
                })
                .call(new OnInput<HLSStateMachine.State, HLSStateMachine.Data>() {
                    public void when(final HLSStateMachine.State state,
                                     final HLSStateMachine.Data data) {
                        onStateInput(state, data);
                    }
                })
                .allow(new StateExit<HLSStateMachine.State, HLSStateMachine.Data>() {
                    @Override
                    public boolean when(final HLSStateMachine.State oldState,
                                        final HLSStateMachine.State newState,
                                        final HLSStateMachine.Data data) {
                        return onStateExit(oldState, newState, data);
                    }
                })
                .end();

        // Completion events re-enter the machine as SHOW_COMPLETED, HIDE_COMPLETED and
        // BUILD_COMPLETED, which the unmasking, masking, unloading and building states wait on;
        // the event payload is not read.
        canShow.getOnShowHandler().addValueChangeHandler(new ValueChangeHandler<CanShow.OnShow>() {
            @Override
            public void onValueChange(final ValueChangeEvent<CanShow.OnShow> event) {
                onShow(event);
            }
        });
        canHide.getOnHideHandler().addValueChangeHandler(new ValueChangeHandler<CanHide.OnHide>() {
            @Override
            public void onValueChange(final ValueChangeEvent<CanHide.OnHide> event) {
                onHide(event);
            }
        });
        canBuild.getOnBuildHandler().addValueChangeHandler(new ValueChangeHandler<CanBuild.OnBuild>() {
            @Override
            public void onValueChange(final ValueChangeEvent<CanBuild.OnBuild> event) {
                onBuild(event);
            }
        });
    }

    /**
     * Carries every cached value, so the move into a preparing state has the URI and offset that
     * canLoad.load then receives.
     */
    private void onBuild(final ValueChangeEvent<CanBuild.OnBuild> event) {
        final HLSStateMachine.Data data = new HLSStateMachine.Data();
        data.input = HLSStateMachine.Input.BUILD_COMPLETED;
        data.mediaURI = lastMediaURI;
        data.loadMediaOffset = lastLoadMediaOffset;
        data.currentPosition = lastCurrentPosition;
        data.startRequested = lastStartRequested;
        stateMachine.input(data.input, data);
    }

    /**
     * Hide completion ends both masking and unloading; after unloading, startRequested comes from
     * the cache, so a start requested during unloading is replayed when LOADING is entered.
     */
    private void onHide(final ValueChangeEvent<CanHide.OnHide> event) {
        final HLSStateMachine.Data data = new HLSStateMachine.Data();
        data.input = HLSStateMachine.Input.HIDE_COMPLETED;
        data.mediaURI = lastMediaURI;
        data.loadMediaOffset = lastLoadMediaOffset;
        data.currentPosition = lastCurrentPosition;
        data.startRequested = lastStartRequested;
        stateMachine.input(data.input, data);
    }

    private void onShow(final ValueChangeEvent<CanShow.OnShow> event) {
        final HLSStateMachine.Data data = new HLSStateMachine.Data();
        data.input = HLSStateMachine.Input.SHOW_COMPLETED;
        data.mediaURI = lastMediaURI;
        data.loadMediaOffset = lastLoadMediaOffset;
        data.currentPosition = lastCurrentPosition;
        data.startRequested = lastStartRequested;
        stateMachine.input(data.input, data);
    }

    /**
     * Returns false only for the SEEKING_TO_OFFSET to REMOVING_MASK move while the position is not
     * past the offset. Example: with loadMediaOffset 5000, a position of 4800 returns false and a
     * later 5200 returns true; every other pair returns true.
     */
    private boolean onStateExit(final HLSStateMachine.State oldState,
                                final HLSStateMachine.State newState,
                                final HLSStateMachine.Data data) {
        // Resetting here stops a cached start from carrying over into the next load cycle once a
        // loading state has been left or playback has begun.
        if (oldState == HLSStateMachine.State.LOADING ||
                oldState == HLSStateMachine.State.LOADING_AFTER_RESTING ||
                newState == HLSStateMachine.State.PLAYING) {
            // clear cached flag
            lastStartRequested = false;
        }

        if (oldState == HLSStateMachine.State.SEEKING_TO_OFFSET &&
                newState == HLSStateMachine.State.REMOVING_MASK) {
            // Only leave SEEKING_TO_OFFSET once the current position is past the seek offset.
            return data.currentPosition > data.loadMediaOffset;
        }

        return true;
    }

    /**
     * Receives each input together with the state it arrived in and updates the caches that later
     * inputs copy; inputs missing from the switch affect only the machine's transition table.
     */
    private void onStateInput(final HLSStateMachine.State state,
                              final HLSStateMachine.Data data) {
        Debug.get().log("HLSPlaybackbackState, state input: " + data.input + " in state " + state);

        switch (data.input) {
            // Only a load request changes the cached URI and offset, so every later input carries
            // the values from the most recent load.
            case LOAD_REQUEST:
                lastLoadMediaOffset = data.loadMediaOffset;
                lastMediaURI = data.mediaURI;
                break;

            // unblock() runs on every start request, before any start(); the cached flag is
            // replayed by the LOADING and LOADING_AFTER_RESTING entries in onStateChange through
            // start().
            case START_REQUEST_WITH_OFFSET:
                canStart.unblock();
                if (state == HLSStateMachine.State.PLAYING) {
                    canStart.start();
                } else {
                    // cache the start request for when the player is in the right state to start
                    lastStartRequested = data.startRequested;
                }
                break;

            // Handled the same way as the offset variant; start() always sends this variant with
            // startRequested true, so a call made before playback caches true.
            case START_REQUEST_WITH_NO_OFFSET:
                canStart.unblock();
                if (state == HLSStateMachine.State.PLAYING) {
                    canStart.start();
                } else {
                    // cache the start request for when the player is in the right state to start
                    lastStartRequested = data.startRequested;
                }
                break;

            // Cached for inputs built later; the seek exit check reads the position carried in
            // this input's own Data.
            case UPDATE_CURRENT_POSITION:
                lastCurrentPosition = data.currentPosition;
                break;

            // Show and hide requests act only in PLAYING; in other states the mask is driven by
            // transitions, and this method ignores the request.
            case SHOW_REQUEST:
                if (state == HLSStateMachine.State.PLAYING) {
                    canShow.show();
                }
                break;
            case HIDE_REQUEST:
                if (state == HLSStateMachine.State.PLAYING) {
                    canHide.hide(false, false);
                }
                break;
        }
    }

    /**
     * Runs the entry action of newState with the Data of the input that caused the change;
     * RESTING, WAITING_TO_SEEK, STARTING_PLAYBACK_FROM_NO_OFFSET and PLAYING have no entry action
     * beyond updating playing.
     */
    private void onStateChange(final HLSStateMachine.State oldState,
                               final HLSStateMachine.State newState,
                               final HLSStateMachine.Data data) {
        Debug.get().log("HLSPlaybackbackState, state change: " + oldState +
                " --> " +
                newState);

        playing = newState == HLSStateMachine.State.PLAYING;
        switch (newState) {
            // Both build states build the view, and completion comes back as BUILD_COMPLETED
            // through onBuild.
            case BUILDING_WITH_OFFSET:
                canBuild.build();
                break;

            case BUILDING_WITH_NO_OFFSET:
                canBuild.build();
                break;

            // start() feeds a new START_REQUEST_WITH_NO_OFFSET input from inside this callback,
            // moving LOADING to PREPARING_NO_OFFSET_PLAYBACK and LOADING_AFTER_RESTING to
            // BUILDING_WITH_NO_OFFSET.
            case LOADING:
                if (data.startRequested) {
                    Debug.get().log("HLSPlaybackbackState, state LOADING: starting from cached start request");
                    start();
                }
                break;

            case LOADING_AFTER_RESTING:
                Debug.get().log("HLSPlaybackbackState, state LOADING_AFTER_RESTING: starting from cached start request");
                if (data.startRequested) {
                    start();
                }
                break;

            // Loads with the URI and offset of the triggering Data, which was filled from the
            // cached load request; updateMediaLoaded then moves the machine on to masking.
            case PREPARING_OFFSET_SEEK:
                canLoad.load(data.mediaURI, data.loadMediaOffset);
                break;

            case PREPARING_NO_OFFSET_PLAYBACK:
                canLoad.load(data.mediaURI, data.loadMediaOffset);
                break;

            case SEEKING_TO_OFFSET:
                // once playback has begun, seek to the load offset
                canSeek.seek(data.loadMediaOffset);
                break;

            // Masking for an offset seek passes true as the second argument and masking without an
            // offset passes false; UNLOADING instead passes true as the first argument.
            case MASKING_OFFSET_SEEK:
                canHide.hide(false, true);
                break;

            case MASKING_NO_OFFSET_PLAYBACK:
                canHide.hide(false, false);
                break;

            // Unmasks the view; the resulting SHOW_COMPLETED enters PLAYING.
            case REMOVING_MASK:
                canShow.show();
                break;

            case UNLOADING:
                canHide.hide(true, false);
                break;

            // DESTROYING defines no transitions, so this is the final action.
            case DESTROYING:
                canDestroy.destroy();
                break;
        }
    }

    // public API

    public void load(final URL mediaURI, final int loadMediaOffset) {
        // Carries the caller's URI and offset, which onStateInput then caches; the cached start
        // flag travels along, so a start requested before loading makes the LOADING or
        // LOADING_AFTER_RESTING entry call start().
        final HLSStateMachine.Data data = new HLSStateMachine.Data();
        data.input = HLSStateMachine.Input.LOAD_REQUEST;
        data.mediaURI = mediaURI;
        data.loadMediaOffset = loadMediaOffset;
        data.startRequested = lastStartRequested;
        stateMachine.input(data.input, data);
    }

    /**
     * Uses the cached URI and offset, so these are the values from the most recent load().
     */
    public void start() {
        Debug.get().log("HLSPlaybackbackState, start()");

        final HLSStateMachine.Data data = new HLSStateMachine.Data();
        data.input = HLSStateMachine.Input.START_REQUEST_WITH_NO_OFFSET;
        data.mediaURI = lastMediaURI;
        data.loadMediaOffset = lastLoadMediaOffset;
        data.currentPosition = lastCurrentPosition;
        data.startRequested = true;

        stateMachine.input(data.input, data);
    }

    /**
     * Carries the new position in its own Data; during SEEKING_TO_OFFSET, this input is the one
     * that onStateExit checks against the load offset.
     */
    public void updateCurrentPosition(final int currentPosition) {
        final HLSStateMachine.Data data = new HLSStateMachine.Data();
        data.input = HLSStateMachine.Input.UPDATE_CURRENT_POSITION;
        data.mediaURI = lastMediaURI;
        data.loadMediaOffset = lastLoadMediaOffset;
        data.currentPosition = currentPosition;
        data.startRequested = lastStartRequested;
        stateMachine.input(data.input, data);
    }

    /**
     * Moves either preparing state on to its masking state.
     */
    public void updateMediaLoaded() {
        final HLSStateMachine.Data data = new HLSStateMachine.Data();
        data.input = HLSStateMachine.Input.UPDATE_MEDIA_LOADED;
        data.mediaURI = lastMediaURI;
        data.loadMediaOffset = lastLoadMediaOffset;
        data.currentPosition = lastCurrentPosition;
        data.startRequested = lastStartRequested;
        stateMachine.input(data.input, data);
    }

    /**
     * Moves WAITING_TO_SEEK to SEEKING_TO_OFFSET and STARTING_PLAYBACK_FROM_NO_OFFSET to
     * REMOVING_MASK.
     */
    public void updatePlaybackStarted() {
        final HLSStateMachine.Data data = new HLSStateMachine.Data();
        data.input = HLSStateMachine.Input.UPDATE_PLAYBACK_STARTED;
        data.mediaURI = lastMediaURI;
        data.loadMediaOffset = lastLoadMediaOffset;
        data.currentPosition = lastCurrentPosition;
        data.startRequested = lastStartRequested;
        stateMachine.input(data.input, data);
    }

    /**
     * onStateInput acts on this only in PLAYING.
     */
    public void show() {
        final HLSStateMachine.Data data = new HLSStateMachine.Data();
        data.input = HLSStateMachine.Input.SHOW_REQUEST;
        data.mediaURI = lastMediaURI;
        data.loadMediaOffset = lastLoadMediaOffset;
        data.currentPosition = lastCurrentPosition;
        data.startRequested = lastStartRequested;
        stateMachine.input(data.input, data);
    }

    public void hide() {
        final HLSStateMachine.Data data = new HLSStateMachine.Data();
        data.input = HLSStateMachine.Input.HIDE_REQUEST;
        data.mediaURI = lastMediaURI;
        data.loadMediaOffset = lastLoadMediaOffset;
        data.currentPosition = lastCurrentPosition;
        data.startRequested = lastStartRequested;
        stateMachine.input(data.input, data);
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    /**
     * Static, so it holds only the machine; destroy() sends DESTROY_REQUEST with only the input
     * set, and every defined state except DESTROYING maps that input to DESTROYING.
     */
    private static class LifecycleDefaultImpl implements Lifecycle {
        private final HLSStateMachine stateMachine;

        private LifecycleDefaultImpl(HLSStateMachine stateMachine) {
            this.stateMachine = stateMachine;
        }

        @Override
        public void destroy() {
            final HLSStateMachine.Data data = new HLSStateMachine.Data();
            data.input = HLSStateMachine.Input.DESTROY_REQUEST;
            this.stateMachine.input(data.input, data);
        }
    }

    /**
     * False until PLAYING is first entered, and false again after any later state change.
     */
    public boolean isPlaying() {
        return playing;
    }

    // ---- canvas interfaces ----

    public interface CanShow {
        /**
         * Empty event value type; only the arrival of the event matters.
         */
        public static class OnShow {
        }

        public void show();

        public HasValueChangeHandlers<OnShow> getOnShowHandler();
    }

    public interface CanHide {
        public static class OnHide {
        }

        /**
         * Called with (false, false) for a hide in PLAYING and for masking without an offset, with
         * (false, true) for masking an offset seek, and with (true, false) on unloading; the
         * masking and unloading states wait for the OnHide event.
         */
        public void hide(final boolean andDestroy, final boolean andContinuePlayback);

        public HasValueChangeHandlers<OnHide> getOnHideHandler();
    }

    public interface CanStart {
        public void start();

        void block();

        void unblock();
    }

    public interface CanBuild {
        public static class OnBuild {
        }

        public void build();

        public HasValueChangeHandlers<OnBuild> getOnBuildHandler();
    }

    public interface CanSeek {
        /**
         * The offset is in the same units as updateCurrentPosition values, since onStateExit
         * compares the two.
         */
        public void seek(final int loadMediaOffset);
    }

    public interface CanLoad {
        public void load(final URL mediaURI, final int loadMediaOffset);
    }

    public interface CanDestroy {
        public void destroy();
    }
}
