/*
 * Wires the setup steps into the shared state machine. It starts at WELCOME, and each step maps
 * CONTINUE and BACK to its neighbours. The listener passed in is told of every transition and of
 * the exit.
 */
package setup;

import app.core.StateMachine;
import wizard.StepResult;

/**
 * Linear wizard for adding a lock: CONTINUE moves one step forward and BACK one step back. A
 * failed pairing restarts at the help step, from where the lock's code is scanned again.
 */
public class SetupWizardFlow extends StateMachine {

    public SetupWizardFlow(Listener _listener) {
        super(_listener);
        setInitialState(SetupStep.WELCOME);
        // BACK on the first step, CONTINUE on the last step and EXIT leave the flow.
        from(SetupStep.WELCOME).goTo(StepResult.CONTINUE, SetupStep.START).exitOn(StepResult.BACK);
        from(SetupStep.START).goTo(StepResult.CONTINUE, SetupStep.NAME_ENTRY).goTo(StepResult.BACK, SetupStep.WELCOME);
        from(SetupStep.NAME_ENTRY).goTo(StepResult.CONTINUE, SetupStep.HELP).goTo(StepResult.BACK, SetupStep.START);
        from(SetupStep.HELP).goTo(StepResult.CONTINUE, SetupStep.QR_SCAN).goTo(StepResult.BACK, SetupStep.NAME_ENTRY);
        from(SetupStep.QR_SCAN).goTo(StepResult.CONTINUE, SetupStep.PAIRING).goTo(StepResult.BACK, SetupStep.HELP);
        // PAIRING is the only step with an error path: ERROR_RESTART goes back to HELP rather than
        // QR_SCAN, and EXIT leaves the wizard in the middle of pairing.
        from(SetupStep.PAIRING).goTo(StepResult.CONTINUE, SetupStep.DONE).goTo(StepResult.BACK, SetupStep.QR_SCAN)
                .goTo(StepResult.ERROR_RESTART, SetupStep.HELP).exitOn(StepResult.EXIT);
        // DONE ends the wizard on CONTINUE; BACK returns to PAIRING.
        from(SetupStep.DONE).exitOn(StepResult.CONTINUE).goTo(StepResult.BACK, SetupStep.PAIRING);
    }
}
