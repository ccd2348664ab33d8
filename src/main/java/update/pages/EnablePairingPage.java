/*
 * Pairing-prompt step of the update wizard: shows the update icon with entry 1 of the shared
 * update_steps titles highlighted, and on next starts the update on the activity before
 * dispatching CONTINUE, which the flow maps to PRESS_DEVICE_BUTTON.
 */
package update.pages;

import android.graphics.drawable.Drawable;

import wizard.StepResult;
import wizard.WizardStepFragment;

import de.eq3.ble.key.android.ui.wizard.update.UpdateWizardActivity;

import androidx.core.content.res.ResourcesCompat;

import res.R;

public class EnablePairingPage extends WizardStepFragment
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
        return 1;
    }

    @Override
    public void onNext()
    {
        // Does nothing when detached from its activity; startUpdate runs before the flow moves on.
        if (getWizardActivity() != null)
        {
            ((UpdateWizardActivity) getWizardActivity()).startUpdate();
            ((UpdateWizardActivity) getWizardActivity()).dispatchResult(StepResult.CONTINUE);
        }
    }
}
