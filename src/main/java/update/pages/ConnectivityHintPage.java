package update.pages;

import android.graphics.drawable.Drawable;

import wizard.StepResult;
import wizard.WizardStepFragment;

import de.eq3.ble.key.android.ui.wizard.update.UpdateWizardActivity;

import androidx.core.content.res.ResourcesCompat;

import res.R;

/**
 * Info screen to make the user aware of the prerequisites for updating.
 */
public class ConnectivityHintPage extends WizardStepFragment
{
    @Override
    protected Drawable getIcon()
    {
        return ResourcesCompat.getDrawable(getResources(),
                R.drawable.update_icon,
                null);
    }

    @Override
    protected int getTitleArrayResId()
    {
        return R.array.update_steps;
    }

    @Override
    protected int getSelectedIndex()
    {
        // Index into the shared updateSteps array: 0 through 4 are the steps, 5 is done, and 6 and
        // 7 are the error results.
        return 0;
    }

    /**
     * The branches are checked in order, and the first match picks the result. BLE chip support
     * with pairing off leads to ENABLE_PAIRING. With pairing already on it skips to
     * PRESS_DEVICE_BUTTON. Application-only support jumps to UPDATE_APPLICATION.
     */
    @Override
    public void onNext()
    {
        // With no attached activity nothing is dispatched, and the wizard stays on this page.
        if (getWizardActivity() != null)
        {
            // check if pairing needs to be enabled
            if (((UpdateWizardActivity) getWizardActivity()).isBleChipUpdateSupported()
                    && !((UpdateWizardActivity) getWizardActivity()).isPairingEnabled())
            {
                // BLE Chip is supported and pairing is not enabled yet
                ((UpdateWizardActivity) getWizardActivity()).dispatchResult(StepResult.CONTINUE);
            }
            else if (((UpdateWizardActivity) getWizardActivity()).isBleChipUpdateSupported())
            {
                // Skip past enabling pairing and continue to press button.
                ((UpdateWizardActivity) getWizardActivity()).dispatchResult(StepResult.SKIP_OPTIONAL_STEP);
            }
            else if (((UpdateWizardActivity) getWizardActivity()).isApplicationUpdateSupported())
            {
                // Skip past optional steps to update application
                ((UpdateWizardActivity) getWizardActivity()).dispatchResult(StepResult.SKIP_OPTIONAL_PATH);
            }
            else
            {
                // neither update is supported
                ((UpdateWizardActivity) getWizardActivity()).dispatchResult(StepResult.CONTINUE);
            }
        }
    }
}
