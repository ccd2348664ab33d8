/*
 * Final step of the update wizard: shows the update icon and picks which update_steps entry to
 * highlight from the error code the activity holds, recolouring the title for failures.
 */
package update.pages;

import android.graphics.drawable.Drawable;

import wizard.WizardStepFragment;

import de.eq3.ble.key.android.data.model.keyble.ErrorCode;
import de.eq3.ble.key.android.ui.wizard.update.UpdateWizardActivity;

import androidx.core.content.res.ResourcesCompat;

import res.R;

public class UpdateDonePage extends WizardStepFragment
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
        // The error code comes from the activity, where the update pages set it: a chip error
        // gives 6, an application error 7, anything else 5; both error cases also tint titleView
        // as a side effect of this getter.
        if (((UpdateWizardActivity) getWizardActivity()).getErrorCode() == ErrorCode.BLE_CHIP_UPGRADE_ERROR)
        {
            titleView.setTextColor(ResourcesCompat.getColor(getResources(),
                    R.color.error,
                    ((UpdateWizardActivity) getWizardActivity()).getTheme()));
            return 6;
        }
        else if (((UpdateWizardActivity) getWizardActivity()).getErrorCode() == ErrorCode.APPLICATION_ERROR)
        {
            titleView.setTextColor(ResourcesCompat.getColor(getResources(),
                    R.color.error,
                    ((UpdateWizardActivity) getWizardActivity()).getTheme()));
            return 7;
        }
        else
        {
            return 5;
        }
    }
}
