/*
 * Turns pause, start and blocking-event calls into inputs for a four-state machine and drives a
 * CanPause from the transitions that result. Ids of open blocking events are kept in a set, and a
 * requested pause waits in PREPARING_PAUSE until that set is empty. Only entering PAUSING calls
 * CanPause.pause and the caller's OnPauseHandler. Leaving BLOCKING_PAUSE for PLAYING is refused
 * while any block is still open. The callbacks feed PAUSE_END back into the machine themselves, so
 * one public call can pass through several transitions before it returns.
 */
package com.calbeto.adk.playback.normalizer.impl.core;

import com.calbeto.adk.playback.normalizer.api.Pauseable;
import com.calbeto.state.dsl.Function;
import com.calbeto.state.dsl.OnInput;
import com.calbeto.state.dsl.StateExit;
import com.calbeto.state.dsl.StateMachine;
import com.calbeto.util.log.debug.Debug;

import java.util.HashSet;
import java.util.Set;

public class PauseableDefaultImpl implements Pauseable {
    /**
     * Shared handler that does nothing, used by pause() without an argument so that onPauseHandler
     * is never null.
     */
    private static final OnPauseHandler onPauseHandlerNoOp = new OnPauseHandler() {
        public void onPause() {
        }
    };
    private final StateMachine<State, Input, PauseableStateData> stateMachine;
    // names of the blocking events in progress
    private final Set<String> activeEvents = new HashSet<String>();
    private final CanPause canPause;
    /**
     * Replaced on every pause call before the input is fed, so the latest pause() is the one
     * notified on reaching PAUSING; an earlier handler whose pause never completed is dropped
     * without a call.
     */
    private OnPauseHandler onPauseHandler = onPauseHandlerNoOp;
    /**
     * Starts true to match the initial PLAYING state and changes only on entering PLAYING or
     * PAUSING, so entering BLOCKING_PAUSE leaves it true.
     */
    private boolean playing = true;

    public PauseableDefaultImpl(final CanPause canPause) {
        this.canPause = canPause;
        // PAUSE_BEGIN leads to PREPARING_PAUSE from every state except itself, START returns to
        // PLAYING from every state except PLAYING, and BLOCK_STARTED changes state only from
        // PLAYING.
        this.stateMachine = new StateMachine<State, Input, PauseableStateData>()
                .init(State.PLAYING)
                .define(State.PLAYING)
                .when(Input.PAUSE_BEGIN).change(State.PREPARING_PAUSE)
                .when(Input.BLOCK_STARTED).change(State.BLOCKING_PAUSE)
                .end()
                .define(State.PREPARING_PAUSE)
                .when(Input.PAUSE_END).change(State.PAUSING)
                .when(Input.START).change(State.PLAYING)
                .end()
                .define(State.BLOCKING_PAUSE)
                .when(Input.PAUSE_BEGIN).change(State.PREPARING_PAUSE)
                .when(Input.BLOCK_ENDED).change(State.PLAYING)
                .when(Input.START).change(State.PLAYING)
                .end()
                .define(State.PAUSING)
                .when(Input.START).change(State.PLAYING)
                .when(Input.PAUSE_BEGIN).change(State.PREPARING_PAUSE)
                .end()
                .call(new Function<State, PauseableStateData>() {
                    @Override
                    public void when(final State oldState, final State newState, final PauseableStateData data) {
                        onStateChange(oldState, newState, data);
                    }
                })
                .call(new OnInput<State, PauseableStateData>() {
                    @Override
                    public void when(final State state, final PauseableStateData data) {
                        onInput(state, data);
                    }
                })
                .allow(new StateExit<State, PauseableStateData>() {
                    @Override
                    public boolean when(final State oldState, final State newState, final PauseableStateData data) {
                        return onExit(oldState, newState, data);
                    }
                })
                .end();
    }

    /**
     * Only the BLOCKING_PAUSE to PLAYING exit is gated: with blocks a and b open, ending a alone
     * leaves b in the set, so neither BLOCK_ENDED nor START can leave BLOCKING_PAUSE yet.
     */
    private boolean onExit(final State oldState, final State newState, final PauseableStateData unused) {
        boolean leavingBlockingForPlaying = oldState == State.BLOCKING_PAUSE
                && newState == State.PLAYING;
        if (leavingBlockingForPlaying) {
            return activeEvents.isEmpty();
        }
        return true;
    }

    private void onInput(final State state, final PauseableStateData data) {
        Debug.get().log("input: " + state + ", " + data.input, "PauseableDefaultImpl");
        // Every START that arrives here calls canPause.start(); because block ids live in a set, a
        // repeated start with the same id is held once, one end clears it, and ending an unknown
        // id changes nothing.
        switch (data.input) {
            case START: {
                this.canPause.start();
                break;
            }
            case BLOCK_STARTED: {
                this.activeEvents.add(data.eventName);
                break;
            }
            case BLOCK_ENDED: {
                this.activeEvents.remove(data.eventName);
                // A pause waiting on blocks is pushed on to PAUSE_END once the last block ends.
                if (state == State.PREPARING_PAUSE && activeEvents.isEmpty()) {
                    PauseableStateData pauseableStateData = new PauseableStateData();
                    pauseableStateData.input = Input.PAUSE_END;
                    stateMachine.input(pauseableStateData.input, pauseableStateData);
                }
                break;
            }
            default: {
            }
        }
    }

    private void onStateChange(final State oldState, final State newState, final PauseableStateData unused) {
        Debug.get().log(oldState + " ---> " + newState, "PauseableDefaultImpl");
        // Entering BLOCKING_PAUSE falls to the default branch, so it neither pauses the CanPause
        // nor changes playing.
        switch (newState) {
            case PLAYING: {
                this.playing = true;
                break;
            }
            case PAUSING: {
                this.playing = false;
                // CanPause.pause runs before the handler, so the handler is called only after the
                // player has been told to pause.
                this.canPause.pause();
                this.onPauseHandler.onPause();
                break;
            }
            case PREPARING_PAUSE: {
                // With no open blocks the pause completes at once: PAUSE_END is fed from inside
                // this callback and reaches PAUSING before pause() returns; otherwise the last
                // BLOCK_ENDED in onInput sends it.
                if (activeEvents.isEmpty()) {
                    PauseableStateData pauseableStateData = new PauseableStateData();
                    pauseableStateData.input = Input.PAUSE_END;
                    stateMachine.input(pauseableStateData.input, pauseableStateData);
                }
                break;
            }
            default: {
            }
        }
    }

    public interface CanPause {
        public void pause();

        public void start();
    }

    private enum State {
        PLAYING, PAUSING,
        PREPARING_PAUSE, BLOCKING_PAUSE
    }

    private enum Input {
        BLOCK_STARTED, BLOCK_ENDED,
        PAUSE_BEGIN, PAUSE_END,
        START
    }

    @Override
    public void blockingEventStart(final String eventId) {
        Debug.get().log("blockingEventStart: " + eventId, "PauseableDefaultImpl");

        PauseableStateData pauseableStateData = new PauseableStateData();
        pauseableStateData.eventName = eventId;
        pauseableStateData.input = Input.BLOCK_STARTED;
        stateMachine.input(pauseableStateData.input, pauseableStateData);
    }

    @Override
    public void blockingEventEnd(final String eventId) {
        Debug.get().log("blockingEventEnd: " + eventId, "PauseableDefaultImpl");

        PauseableStateData pauseableStateData = new PauseableStateData();
        pauseableStateData.eventName = eventId;
        pauseableStateData.input = Input.BLOCK_ENDED;
        stateMachine.input(pauseableStateData.input, pauseableStateData);
    }

    @Override
    public void pause() {
        // Passing the shared handler that does nothing also replaces any handler left by an
        // earlier pause(handler) call.
        this.pause(onPauseHandlerNoOp);
    }

    @Override
    public void pause(final OnPauseHandler onPauseHandler) {
        Debug.get().log("pause", "PauseableDefaultImpl");

        PauseableStateData pauseableStateData = new PauseableStateData();
        pauseableStateData.input = Input.PAUSE_BEGIN;

        this.onPauseHandler = onPauseHandler;

        stateMachine.input(pauseableStateData.input, pauseableStateData);
    }

    @Override
    public void start() {
        Debug.get().log("start", "PauseableDefaultImpl");

        PauseableStateData pauseableStateData = new PauseableStateData();
        pauseableStateData.input = Input.START;
        stateMachine.input(pauseableStateData.input, pauseableStateData);
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    /**
     * Carries one input; eventName is set only for BLOCK_STARTED and BLOCK_ENDED and stays null
     * for the other inputs.
     */
    private final class PauseableStateData {
        Input input;
        String eventName;
    }
}
