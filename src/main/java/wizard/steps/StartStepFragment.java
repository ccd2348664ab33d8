/*
 * A plain wizard step that only chooses its icon and index 1 of setup_titles; layout and behaviour
 * come from the base step class.
 */
package wizard.steps;

import res.R;

import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;
import wizard.WizardStepFragment;

public class StartStepFragment extends WizardStepFragment {

    @Override
    protected Drawable getIcon() {
        return ResourcesCompat.getDrawable(getResources(), R.drawable.start_step_icon, null);
    }

    @Override
    protected int getTitleArrayResId() {
        return R.array.setup_titles;
    }

    @Override
    protected int getSelectedIndex() {
        return 1;
    }
}
