/*
 * Maps each wizard step to the fragment class shown for it and builds a new screen instance on
 * demand through reflection; MountWizardFlow uses these constants as its states.
 */
package mount.wizard.flow;

import wizard.WizardFragment;

import mount.wizard.steps.DisassembleStep;
import mount.wizard.steps.InstallDeviceStep;
import mount.wizard.steps.LockTurnsStep;
import mount.wizard.steps.MountPlateStep;
import mount.wizard.steps.NeutralPositionStep;
import mount.wizard.steps.TransmitDataStep;
import mount.wizard.steps.TurnDirectionStep;

public enum MountStep {
    DISASSEMBLE(DisassembleStep.class),

    INSTALL_MOUNT_PLATE(MountPlateStep.class),

    INSTALL_KEY(NeutralPositionStep.class),

    INSTALL_DEVICE(InstallDeviceStep.class),

    CHOOSE_SIDE_OF_LOCK(TurnDirectionStep.class),

    SET_NUMBER_OF_REVOLUTIONS(LockTurnsStep.class),

    TRANSMIT_DATA(TransmitDataStep.class);

    private final Class<? extends WizardFragment> screenClass;

    MountStep(Class<? extends WizardFragment> _screenClass) {
        screenClass = _screenClass;
    }

    /**
     * newInstance needs an accessible no-argument constructor, and any exception is swallowed and
     * turned into null, so callers must handle a missing screen.
     */
    public WizardFragment createScreen() {
        try {
            return screenClass.newInstance();
        } catch (Exception e) {
            return null;
        }
    }
}
