package mount.wizard.steps;

import res.ArrayConstants;
import res.DrawableIds;

import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import wizard.BackableStepFragment;

public class InstallDeviceStep extends BackableStepFragment {
    @Override
    protected Drawable getIcon() {
        return ResourcesCompat.getDrawable(getResources(), DrawableIds.mountInstallDevice, null);
    }

    @Override
    protected int getTitleArrayResId() {
        return ArrayConstants.mountWizardTitles;
    }

    /**
     * Position 3 in the title array and progress indicator, matching INSTALL_DEVICE's place in
     * MountStep.
     */
    @Override
    protected int getSelectedIndex() {
        return 3;
    }
}
