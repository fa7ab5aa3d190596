package com.calbeto.state.dsl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A table driven state machine: init(state), then define(state).when(input).change(target)...end()
 * for each state, and call/allow for the callbacks.
 *
 * input() calls every OnInput with the current state first, also for an input the table does not
 * define for that state; then, if the table defines the input, every StateExit is asked, and when
 * all allow it the state is set to the target before the Functions run. A Function may call input()
 * again; that input is handled at once, nested, on the same thread.
 */
public class StateMachine<S, I, D> {
    private final Map<S, Map<I, S>> transitions = new HashMap<S, Map<I, S>>();
    private final List<Function<S, D>> functions = new ArrayList<Function<S, D>>();
    private final List<OnInput<S, D>> onInputs = new ArrayList<OnInput<S, D>>();
    private final List<StateExit<S, D>> stateExits = new ArrayList<StateExit<S, D>>();
    private S state;

    public StateMachine() {
    }

    public StateMachine<S, I, D> init(final S initialState) {
        state = initialState;
        return this;
    }

    public Definition define(final S definedState) {
        if (!transitions.containsKey(definedState)) {
            transitions.put(definedState, new HashMap<I, S>());
        }
        return new Definition(transitions.get(definedState));
    }

    public StateMachine<S, I, D> call(final Function<S, D> function) {
        functions.add(function);
        return this;
    }

    public StateMachine<S, I, D> call(final OnInput<S, D> onInput) {
        onInputs.add(onInput);
        return this;
    }

    public StateMachine<S, I, D> allow(final StateExit<S, D> stateExit) {
        stateExits.add(stateExit);
        return this;
    }

    public StateMachine<S, I, D> end() {
        return this;
    }

    public synchronized S getState() {
        return state;
    }

    public synchronized void input(final I input, final D data) {
        for (final OnInput<S, D> onInput : new ArrayList<OnInput<S, D>>(onInputs)) {
            onInput.when(state, data);
        }

        // an OnInput may have input again and moved the machine
        final S oldState = state;
        final Map<I, S> rows = transitions.get(oldState);
        if (rows == null || !rows.containsKey(input)) {
            return;
        }
        final S newState = rows.get(input);

        for (final StateExit<S, D> stateExit : new ArrayList<StateExit<S, D>>(stateExits)) {
            if (!stateExit.when(oldState, newState, data)) {
                return;
            }
        }

        state = newState;
        for (final Function<S, D> function : new ArrayList<Function<S, D>>(functions)) {
            function.when(oldState, newState, data);
        }
    }

    public class Definition {
        private final Map<I, S> rows;

        private Definition(final Map<I, S> rows) {
            this.rows = rows;
        }

        public Transition when(final I input) {
            return new Transition(this, input);
        }

        public StateMachine<S, I, D> end() {
            return StateMachine.this;
        }
    }

    public class Transition {
        private final Definition definition;
        private final I input;

        private Transition(final Definition definition, final I input) {
            this.definition = definition;
            this.input = input;
        }

        public Definition change(final S target) {
            definition.rows.put(input, target);
            return definition;
        }
    }
}
