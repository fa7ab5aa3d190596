package com.calbeto.state.dsl;

/**
 * Asked before a change; returning false keeps the machine in oldState.
 */
public interface StateExit<S, D> {
    boolean when(S oldState, S newState, D data);
}
