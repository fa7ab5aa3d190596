/*
 * Declares the player's states and inputs and builds their transition table once per instance with
 * the StateMachine DSL, handing the machine out through getStateMachine.
 */
package com.calbeto.pdk.state.impl.shared;

import com.calbeto.pdk.state.api.PlayerStateData;
import com.calbeto.state.dsl.StateMachine;

public class PlayerStateCore {
    /**
     * IDLE is only the initial state, since no transition returns to it; STANDBY is reached only
     * from PRE_STANDBY, PLAYBACK from PRE_PLAYBACK or ADS, and ADS from PRE_PLAYBACK, PLAYBACK or
     * PRE_ADS.
     */
    public enum State {
        IDLE,
        PRE_PLAYBACK,
        PLAYBACK,
        PRE_STANDBY,
        STANDBY,
        PRE_ADS,
        ADS
    }

    public enum Input {
        REQUEST_PRE_STANDBY,
        REQUEST_STANDBY,
        REQUEST_PRE_PLAYBACK,
        REQUEST_PLAYBACK,
        REQUEST_PRE_ADS,
        REQUEST_ADS,

        REQUEST_PAUSE
    }

    /**
     * Each define-to-end block lists the inputs a state reacts to and the state each one leads to;
     * for example, from PLAYBACK, REQUEST_PRE_ADS moves to PRE_ADS, and a following REQUEST_ADS
     * then reaches ADS, while PRE_STANDBY reacts to REQUEST_STANDBY, REQUEST_PRE_PLAYBACK and
     * REQUEST_PRE_ADS but not REQUEST_PRE_STANDBY.
     */
    private final StateMachine<State, Input, PlayerStateData> stateMachine = new StateMachine<State, Input, PlayerStateData>().
            init(State.IDLE).
            define(State.IDLE).
            when(Input.REQUEST_PRE_PLAYBACK).change(State.PRE_PLAYBACK).
            when(Input.REQUEST_PRE_STANDBY).change(State.PRE_STANDBY).
            when(Input.REQUEST_PRE_ADS).change(State.PRE_ADS).
            end().
            define(State.PRE_PLAYBACK).
            when(Input.REQUEST_PLAYBACK).change(State.PLAYBACK).
            when(Input.REQUEST_PRE_STANDBY).change(State.PRE_STANDBY).
            when(Input.REQUEST_PRE_ADS).change(State.PRE_ADS).
            when(Input.REQUEST_ADS).change(State.ADS).
            end().
            define(State.PLAYBACK).
            when(Input.REQUEST_PRE_STANDBY).change(State.PRE_STANDBY).
            when(Input.REQUEST_PRE_PLAYBACK).change(State.PRE_PLAYBACK).
            when(Input.REQUEST_PRE_ADS).change(State.PRE_ADS).
            when(Input.REQUEST_ADS).change(State.ADS).
            end().
            define(State.PRE_STANDBY).
            when(Input.REQUEST_STANDBY).change(State.STANDBY).
            when(Input.REQUEST_PRE_PLAYBACK).change(State.PRE_PLAYBACK).
            when(Input.REQUEST_PRE_ADS).change(State.PRE_ADS).
            end().
            define(State.STANDBY).
            when(Input.REQUEST_PRE_PLAYBACK).change(State.PRE_PLAYBACK).
            when(Input.REQUEST_PRE_STANDBY).change(State.PRE_STANDBY).
            when(Input.REQUEST_PRE_ADS).change(State.PRE_ADS).
            end().
            define(State.PRE_ADS).
            when(Input.REQUEST_ADS).change(State.ADS).
            when(Input.REQUEST_PRE_STANDBY).change(State.PRE_STANDBY).
            when(Input.REQUEST_PRE_PLAYBACK).change(State.PRE_PLAYBACK).
            end().
            define(State.ADS).
            when(Input.REQUEST_PRE_PLAYBACK).change(State.PRE_PLAYBACK).
            when(Input.REQUEST_PRE_STANDBY).change(State.PRE_STANDBY).
            when(Input.REQUEST_PRE_ADS).change(State.PRE_ADS).
            when(Input.REQUEST_PLAYBACK).change(State.PLAYBACK).
            end();

    /**
     * Every call returns the same machine, so all callers share its current state.
     */
    public StateMachine<State, Input, PlayerStateData> getStateMachine() {
        return stateMachine;
    }

}
