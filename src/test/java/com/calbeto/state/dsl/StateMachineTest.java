/*
 * Checks how the state machine built from PlayerStateCore's transition table orders its callbacks.
 * record() logs each OnInput with the state it fires in. It logs each entry Function with the old
 * and new states plus the state the machine reports at that moment. The joined log therefore shows
 * whether each callback ran before or after the move.
 */
package com.calbeto.state.dsl;

import com.calbeto.pdk.state.api.PlayerStateData;
import com.calbeto.pdk.state.impl.shared.PlayerStateCore;
import com.calbeto.pdk.state.impl.shared.PlayerStateCore.Input;
import com.calbeto.pdk.state.impl.shared.PlayerStateCore.State;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The machine as PlayerStateCore's table drives it.
 */
public class StateMachineTest {
    /**
     * Each test instance builds its own machine, so callbacks registered in one test never reach
     * another.
     */
    private final StateMachine<State, Input, PlayerStateData> machine = new PlayerStateCore().getStateMachine();
    private final List<String> calls = new ArrayList<String>();

    private void record() {
        machine.call(new OnInput<State, PlayerStateData>() {
            @Override
            public void when(final State state, final PlayerStateData data) {
                calls.add("input in " + state);
            }
        }).call(new Function<State, PlayerStateData>() {
            @Override
            public void when(final State oldState, final State newState, final PlayerStateData data) {
                calls.add(oldState + " -> " + newState + " seen as " + machine.getState());
            }
        });
    }

    @Test
    public void definedInputMovesAfterOnInputAndRunsEntryFunctions() {
        record();
        machine.input(Input.REQUEST_PRE_PLAYBACK, new PlayerStateData());

        assertEquals(State.PRE_PLAYBACK, machine.getState());
        // OnInput fires while the machine is still IDLE, and the entry function already sees the
        // new state.
        assertEquals("[input in IDLE, IDLE -> PRE_PLAYBACK seen as PRE_PLAYBACK]", calls.toString());
    }

    @Test
    public void undefinedInputStaysButReachesOnInput() {
        record();
        // The table has no entry for either input from IDLE. Null data is enough, since nothing
        // moves.
        machine.input(Input.REQUEST_PAUSE, null);
        machine.input(Input.REQUEST_STANDBY, null);

        assertEquals(State.IDLE, machine.getState());
        assertEquals("[input in IDLE, input in IDLE]", calls.toString());
    }

    @Test
    public void refusingStateExitKeepsTheState() {
        record();
        machine.allow(new StateExit<State, PlayerStateData>() {
            @Override
            public boolean when(final State oldState, final State newState, final PlayerStateData data) {
                // Only moves into ADS are vetoed, so IDLE to PRE_ADS still goes through, while the
                // refused move logs its input alone.
                return newState != State.ADS;
            }
        });
        machine.input(Input.REQUEST_PRE_ADS, null);
        machine.input(Input.REQUEST_ADS, null);

        assertEquals(State.PRE_ADS, machine.getState());
        assertEquals("[input in IDLE, IDLE -> PRE_ADS seen as PRE_ADS, input in PRE_ADS]", calls.toString());
    }

    @Test
    public void entryFunctionInputsAgainNested() {
        machine.call(new Function<State, PlayerStateData>() {
            @Override
            public void when(final State oldState, final State newState, final PlayerStateData data) {
                if (newState == State.PRE_STANDBY) {
                    // This function is registered before record()'s, so it runs first. Its nested
                    // input completes the whole PRE_STANDBY to STANDBY move before the outer
                    // move's logging function runs, which then sees STANDBY.
                    machine.input(Input.REQUEST_STANDBY, data);
                }
            }
        });
        record();
        machine.input(Input.REQUEST_PRE_STANDBY, null);

        assertEquals(State.STANDBY, machine.getState());
        assertEquals("[input in IDLE, input in PRE_STANDBY, PRE_STANDBY -> STANDBY seen as STANDBY, IDLE -> PRE_STANDBY seen as STANDBY]", calls.toString());
    }
}
