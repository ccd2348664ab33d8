/*
 * Button-press prompt step: shows the press-button icon with entry 2 of update_steps highlighted;
 * it adds no onNext of its own, so navigation follows the base step fragment.
 */
package update.pages;

import android.graphics.drawable.Drawable;

import wizard.WizardStepFragment;

import androidx.core.content.res.ResourcesCompat;

import res.R;

public class PressDeviceButtonPage extends WizardStepFragment
{
    @Override
    protected Drawable getIcon()
    {
        return ResourcesCompat.getDrawable(getResources(),
                R.drawable.press_button_icon,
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
        return 2;
    }
}
