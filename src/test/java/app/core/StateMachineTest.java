/*
 * Checks the state machine's basic walk on a two-state graph built with from, goTo and exitOn. The
 * listener records each entered state and the exit, in order.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {

    enum Event { NEXT, BACK }

    @Test
    public void walksForwardBackAndExits() {
        final List<Object> seen = new ArrayList<>();
        StateMachine machine = new StateMachine(new StateMachine.Listener() {
            @Override
            public void onFinished() {
                seen.add("exit");
            }

            @Override
            public void onTransition(Object state, Object initiator) {
                seen.add(state);
            }
        }) {
            {
                setInitialState("first");
                from("first").goTo(Event.NEXT, "second").exitOn(Event.BACK);
                from("second").goTo(Event.BACK, "first").exitOn(Event.NEXT);
            }
        };

        // start reports the initial state. NEXT moves to second, BACK returns to first, and a
        // second BACK hits first's exitOn and finishes, giving first, second, first, exit.
        machine.start();
        machine.processEvent(Event.NEXT);
        machine.processEvent(Event.BACK);
        machine.processEvent(Event.BACK);

        assertEquals(List.of("first", "second", "first", "exit"), seen);
    }
}
