/*
 * Gives the base step fragment the device-installation drawable, the shared mount-wizard title
 * array and index 3, which sits between the neutral-position title 2 and the turn-direction title
 * 4.
 */
package mount.wizard.steps;

import res.R;

import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import wizard.BackableStepFragment;

public class InstallDeviceStep extends BackableStepFragment {
    @Override
    protected Drawable getIcon() {
        return ResourcesCompat.getDrawable(getResources(), R.drawable.mount_install_device, null);
    }

    @Override
    protected int getTitleArrayResId() {
        return R.array.mount_wizard_titles;
    }

    @Override
    protected int getSelectedIndex() {
        return 3;
    }
}
