/*
 * Ties each setup step to the fragment class that draws it. SetupWizardFlow wires the moves
 * between these constants, and createScreen turns the current one into a new fragment.
 */
package setup;

import wizard.WizardFragment;
import wizard.steps.ButtonStepFragment;
import wizard.steps.HelpStepFragment;
import wizard.steps.NameEntryFragment;
import wizard.steps.PairingProgressFragment;
import wizard.steps.QrScanFragment;
import wizard.steps.StartStepFragment;
import wizard.steps.WelcomeStepFragment;

/**
 * The steps of adding a lock, in the order the flow walks them: the name and the scanned code must
 * be known before pairing starts.
 */
public enum SetupStep {
    WELCOME(WelcomeStepFragment.class),
    START(StartStepFragment.class),
    NAME_ENTRY(NameEntryFragment.class),
    HELP(HelpStepFragment.class),
    QR_SCAN(QrScanFragment.class),
    PAIRING(PairingProgressFragment.class),
    DONE(ButtonStepFragment.class);

    /**
     * Fragment class for this step; createScreen instantiates it by reflection, so it needs an
     * accessible no-argument constructor or createScreen yields null.
     */
    private final Class<? extends WizardFragment> screenClass;

    SetupStep(Class<? extends WizardFragment> _screenClass) {
        screenClass = _screenClass;
    }

    /**
     * Builds a new screen on every call through the no-arg constructor. Returns null if
     * instantiation throws.
     */
    public WizardFragment createScreen() {
        try {
            return screenClass.newInstance();
        } catch (Exception e) {
            return null;
        }
    }
}
