/*
 * Runs a table-driven state machine keyed by (state, event) pairs. A subclass declares edges with
 * from(state).goTo(...) or exitOn(...), sets an initial state and calls start. After that, each
 * processEvent looks up the pair. The listener gets onTransition with the triggering event, or
 * null from start, and gets onFinished when an exit pair matches.
 */
package app.core;

import android.util.Log;
import android.util.Pair;

import java.util.HashMap;
import java.util.HashSet;

public abstract class StateMachine {
    public interface Listener {
        void onFinished();
        void onTransition(Object state, Object initiator);
    }

    private Object initialState;
    private Object currentState;
    private HashMap transitions;
    private Listener listener;
    private HashSet exitTransitions;
    private HashMap blockedTransitions;
    /**
     * One builder is shared, and from() overwrites its state, so each chain must finish before the
     * next from() call.
     */
    private TransitionBuilder builder = new TransitionBuilder();

    public StateMachine(Listener listener) {
        this.listener = listener;
        transitions = new HashMap();
        blockedTransitions = new HashMap();
        exitTransitions = new HashSet();
    }

    protected TransitionBuilder from(Object state) {
        builder.state = state;
        return builder;
    }

    private void addExitTransition(Object state, Enum event) {
        exitTransitions.add(makePair(state, event));
    }

    private Pair makePair(Object state, Enum<?> event) {
        return new Pair<>(state, event);
    }

    public void processEvent(Enum<?> event) {
        // Pair compares both members with equals, so lookups match by value. Before start, the
        // state is null and only pairs declared from null match.
        Pair pair = makePair(currentState, event);

        if (blockedTransitions.containsKey(pair)) {
            // a blocked pair is logged like an undefined one and leaves the state as it is
            Log.d(getClass().getSimpleName(), currentState + " ---[ " + event + " ]---> " + "BLOCKED");
        } else if (exitTransitions.contains(pair)) {
            Log.d(getClass().getSimpleName(), currentState + " ---[ " + event + " ]---> " + "EXIT");
            // An exit leaves currentState unchanged, so later events are still matched from that
            // state.
            listener.onFinished();
        } else if (transitions.containsKey(pair)) {
            Log.d(getClass().getSimpleName(), currentState + " ---[ " + event + " ]---> " + transitions.get(pair));
            // The state is updated before notifying, so the listener already sees the new state.
            currentState = transitions.get(pair);
            listener.onTransition(currentState, event);
        } else {
            Log.d(getClass().getSimpleName(), currentState + " ---[ " + event + " ]---> " + "UNDEFINED");
        }
    }

    public void setInitialState(Object state) {
        initialState = state;
    }

    public void addTransition(Object fromState, Enum event, Object toState) {
        // Declaring the same state and event twice replaces the earlier target.
        transitions.put(makePair(fromState, event), toState);
    }

    public void start() {
        // Calling start again resets the machine to the initial state.
        currentState = initialState;
        listener.onTransition(currentState, null);
    }

    public class TransitionBuilder {
        Object state;

        protected TransitionBuilder() {

        }

        public TransitionBuilder exitOn(Enum event) {
            addExitTransition(state, event);
            return this;
        }

        public TransitionBuilder goTo(Enum event, Object toState) {
            addTransition(state, event, toState);
            return this;
        }

    }
}
