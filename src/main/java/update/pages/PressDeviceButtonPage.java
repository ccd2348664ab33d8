package update.pages;

import android.graphics.drawable.Drawable;

import wizard.WizardStepFragment;

import androidx.core.content.res.ResourcesCompat;

import res.DrawableIds;
import res.StringArrayIds;

/**
 * Third step: it shows entry 2 of updateSteps with the press-button icon.
 */
public class PressDeviceButtonPage extends WizardStepFragment
{
    @Override
    protected Drawable getIcon()
    {
        return ResourcesCompat.getDrawable(getResources(),
                DrawableIds.pressButtonIcon,
                null);
    }

    @Override
    protected int getTitleArrayResId()
    {
        return StringArrayIds.updateSteps;
    }

    @Override
    protected int getSelectedIndex()
    {
        return 2;
    }
}
