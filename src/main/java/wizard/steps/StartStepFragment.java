package wizard.steps;

import constants.ArrayConstants;
import constants.DrawableIds;

import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;
import wizard.WizardStepFragment;

public class StartStepFragment extends WizardStepFragment {

    @Override
    protected Drawable getIcon() {
        return ResourcesCompat.getDrawable(getResources(), DrawableIds.START_STEP_ICON, null);
    }

    @Override
    protected int getTitleArrayResId() {
        return ArrayConstants.TITLE_ARRAY;
    }

    /**
     * Returns 1. The sibling steps return 0, 3 and 5 from the same array resource.
     */
    @Override
    protected int getSelectedIndex() {
        return 1;
    }
}
