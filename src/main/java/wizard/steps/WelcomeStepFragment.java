/*
 * A wizard step at index 0 of the setup titles that, on each resume, enables its continue button
 * only when the activity reports the needed permissions.
 */
package wizard.steps;

import res.R;

import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.content.res.ResourcesCompat;
import wizard.WizardStepFragment;

public class WelcomeStepFragment extends WizardStepFragment
{
    @Override
    protected Drawable getIcon()
    {
        return ResourcesCompat.getDrawable(getResources(), R.drawable.welcome_step_icon, null);
    }

    @Override
    protected int getTitleArrayResId()
    {
        return R.array.setup_titles;
    }

    @Override
    protected int getSelectedIndex()
    {
        return 0;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Android 12 and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // This is re-evaluated on every resume, so the button reflects permissions granted or
            // revoked while the step was in the background. Below API level S, the older
            // permission check is used instead.
            if (!getWizardActivity().hasBluetoothPermissions()) {
                continueButton.setEnabled(false);
            } else {
                continueButton.setEnabled(true);
            }
            // Before Android 12
        } else {
            if (!getWizardActivity().isPermissionsGranted()) {
                continueButton.setEnabled(false);
            } else {
                continueButton.setEnabled(true);
            }
        }
    }
}
