package update.flow;

import app.core.StateMachine;

import wizard.StepResult;

/**
 * State Machine that represents the flow of the update wizard steps.
 */
public class UpdateFlowBuilder extends StateMachine
{
    /**
     * Create a StateMachine configured for use by the update wizard.
     * 
     * @param listener
     *            The listener to invoke when a transition has happened.
     */
    public UpdateFlowBuilder(StateMachine.Listener listener)
    {
        super(listener);

        // @formatter:off
        setInitialState(WizardStep.CONNECTIVITY_HINT);
        
        // The three forward results from CONNECTIVITY_HINT are chosen by
        // ConnectivityHintPage.onNext. SKIP_OPTIONAL_PATH bypasses pairing, the button step and
        // the BLE chip update.
        from(WizardStep.CONNECTIVITY_HINT)
            .goTo(StepResult.CONTINUE, WizardStep.ENABLE_PAIRING)
                .goTo(StepResult.SKIP_OPTIONAL_STEP, WizardStep.PRESS_DEVICE_BUTTON)
                .goTo(StepResult.SKIP_OPTIONAL_PATH, WizardStep.UPDATE_APPLICATION)
                .exitOn(StepResult.BACK);
                
        from(WizardStep.ENABLE_PAIRING)
            .goTo(StepResult.CONTINUE, WizardStep.PRESS_DEVICE_BUTTON)
                .exitOn(StepResult.BACK);
                
        from(WizardStep.PRESS_DEVICE_BUTTON)
            .goTo(StepResult.CONTINUE, WizardStep.UPDATE_BLE_CHIP)
                .exitOn(StepResult.BACK);
                
        // SKIP_OPTIONAL_PATH skips the application update and goes straight to UPDATE_DONE.
        from(WizardStep.UPDATE_BLE_CHIP)
            .goTo(StepResult.CONTINUE, WizardStep.UPDATE_APPLICATION)
                .goTo(StepResult.SKIP_OPTIONAL_PATH, WizardStep.UPDATE_DONE);
                
        // No BACK transition is registered for either update step.
        from(WizardStep.UPDATE_APPLICATION)
            .goTo(StepResult.CONTINUE, WizardStep.UPDATE_DONE);
            
        // CONTINUE on the result page ends the wizard.
        from(WizardStep.UPDATE_DONE)
            .exitOn(StepResult.CONTINUE);
        // @formatter:on
    }
}
