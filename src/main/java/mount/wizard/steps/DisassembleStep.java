/*
 * Gives the base step fragment the disassembly drawable, the shared mount-wizard title array and
 * selected index 0, the first of the indices 0 to 6 that the mount steps use in that array.
 */
package mount.wizard.steps;

import res.R;

import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import wizard.BackableStepFragment;

public class DisassembleStep extends BackableStepFragment {
    @Override
    protected Drawable getIcon() {
        return ResourcesCompat.getDrawable(getResources(), R.drawable.mount_disassemble, null);
    }

    @Override
    protected int getTitleArrayResId() {
        return R.array.mount_wizard_titles;
    }

    @Override
    protected int getSelectedIndex() {
        return 0;
    }
}
