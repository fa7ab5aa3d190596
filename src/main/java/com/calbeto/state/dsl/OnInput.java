package com.calbeto.state.dsl;

/**
 * Called for every input, in the state the machine is in when the input arrives.
 */
public interface OnInput<S, D> {
    void when(S state, D data);
}
