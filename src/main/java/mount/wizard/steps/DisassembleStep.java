package mount.wizard.steps;

import res.ArrayConstants;
import res.DrawableIds;

import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import wizard.BackableStepFragment;

public class DisassembleStep extends BackableStepFragment {
    @Override
    protected Drawable getIcon() {
        return ResourcesCompat.getDrawable(getResources(), DrawableIds.mountDisassemble, null);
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
