package wizard.steps;

import app.ui.base.MessageDialogFragment;
import wizard.StepResult;

/**
 * Callback for the dialog shown when the maximum number of users is reached.
 * Positive button restarts, negative exits.
 */
class RetryDialogCallback implements MessageDialogFragment.ButtonListener
{
    /**
     * Same outcomes as ExitDialogCallback; only the dialog that uses it differs.
     */
    final PairingProgressFragment fragment;

    RetryDialogCallback(PairingProgressFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onPositiveClick()
    {
        fragment.postResult(StepResult.ERROR_RESTART);
    }

    @Override
    public void onNegativeClick()
    {
        fragment.postResult(StepResult.EXIT);
    }
}
