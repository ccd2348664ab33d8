package mount.wizard.steps;

import res.ArrayConstants;
import res.DrawableIds;

import android.graphics.drawable.Drawable;

import util.ResourceUtils;

import wizard.BackableStepFragment;

public class DisassembleStep extends BackableStepFragment {
    @Override
    protected Drawable getIcon() {
        return ResourceUtils.getDrawable(getResources(), DrawableIds.mountDisassemble, null);
    }

    @Override
    protected int getTitleArrayResId() {
        return ArrayConstants.mountWizardTitles;
    }

    /**
     * Position 0 in the title array and progress indicator, matching DISASSEMBLE's place in
     * MountStep.
     */
    @Override
    protected int getSelectedIndex() {
        return 0;
    }
}
