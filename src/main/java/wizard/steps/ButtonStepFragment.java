/*
 * Defines a wizard step that uses the base step layout with its own icon and index 5 of the shared
 * setup title array. It also relabels the layout's OK button with the done text.
 */
package wizard.steps;

import res.R;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.res.ResourcesCompat;
import wizard.WizardStepFragment;

public class ButtonStepFragment extends WizardStepFragment
{
    @Override
    protected Drawable getIcon()
    {
        return ResourcesCompat.getDrawable(getResources(), R.drawable.button_step_icon, null);
    }

    @Override
    protected int getTitleArrayResId()
    {
        return R.array.setup_titles;
    }

    @Override
    protected int getSelectedIndex()
    {
        return 5;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        View customView =
                view.findViewById(R.id.okButton);
        // instanceof is also false for null, so a layout without an okButton, or one where it is
        // not a Button, is returned unchanged.
        if (customView instanceof Button) {
            ((Button) customView).setText(R.string.done);
        }

        return view;
    }
}
