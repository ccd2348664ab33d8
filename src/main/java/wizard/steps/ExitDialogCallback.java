/*
 * Forwards the pairing error dialog's clicks to the owning fragment's postResult, which queues the
 * chosen wizard result on the main looper instead of dispatching it inside the click.
 */
package wizard.steps;

import app.ui.base.MessageDialogFragment;
import wizard.StepResult;

/**
 * Callback for the error dialog. Positive button restarts, negative exits.
 */
class ExitDialogCallback implements MessageDialogFragment.ButtonListener
{
    final PairingProgressFragment fragment;

    ExitDialogCallback(PairingProgressFragment fragment)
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
