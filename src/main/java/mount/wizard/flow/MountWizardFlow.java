/*
 * Defines the mounting wizard as a state machine that starts at DISASSEMBLE. Each CONTINUE result
 * moves one step forward and each BACK result one step back through the seven MountStep values.
 */
package mount.wizard.flow;

import app.core.StateMachine;
import wizard.StepResult;

public class MountWizardFlow extends StateMachine {

    public MountWizardFlow(Listener _listener) {
        super(_listener);
        setInitialState(MountStep.DISASSEMBLE);

        // The first step has no BACK target and the last step has no CONTINUE target, so those
        // results are registered with exitOn rather than mapped to another step.
        from(MountStep.DISASSEMBLE).goTo(StepResult.CONTINUE, MountStep.INSTALL_MOUNT_PLATE).exitOn(StepResult.BACK);
        from(MountStep.INSTALL_MOUNT_PLATE).goTo(StepResult.CONTINUE, MountStep.INSTALL_KEY).goTo(StepResult.BACK, MountStep.DISASSEMBLE);
        from(MountStep.INSTALL_KEY).goTo(StepResult.CONTINUE, MountStep.INSTALL_DEVICE).goTo(StepResult.BACK, MountStep.INSTALL_MOUNT_PLATE);
        from(MountStep.INSTALL_DEVICE).goTo(StepResult.CONTINUE, MountStep.CHOOSE_SIDE_OF_LOCK).goTo(StepResult.BACK, MountStep.INSTALL_KEY);
        from(MountStep.CHOOSE_SIDE_OF_LOCK).goTo(StepResult.CONTINUE, MountStep.SET_NUMBER_OF_REVOLUTIONS).goTo(StepResult.BACK, MountStep.INSTALL_DEVICE);
        from(MountStep.SET_NUMBER_OF_REVOLUTIONS).goTo(StepResult.CONTINUE, MountStep.TRANSMIT_DATA).goTo(StepResult.BACK, MountStep.CHOOSE_SIDE_OF_LOCK);
        from(MountStep.TRANSMIT_DATA).exitOn(StepResult.CONTINUE).goTo(StepResult.BACK, MountStep.SET_NUMBER_OF_REVOLUTIONS);
    }
}
