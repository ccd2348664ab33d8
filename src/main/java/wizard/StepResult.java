/*
 * Results that step fragments pass to WizardActivity.dispatchResult for its state machine.
 */
package wizard;

public enum StepResult {
    CONTINUE, SKIP_OPTIONAL_STEP, SKIP_OPTIONAL_PATH, BACK, ERROR_RESTART, EXIT
}
