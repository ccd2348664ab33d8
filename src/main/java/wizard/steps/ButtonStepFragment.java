package wizard.steps;

import constants.ArrayConstants;
import constants.DrawableIds;
import constants.IdConstants;
import constants.StringConstants;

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
        return ResourcesCompat.getDrawable(getResources(), DrawableIds.BUTTON_STEP_ICON, null);
    }

    @Override
    protected int getTitleArrayResId()
    {
        return ArrayConstants.TITLE_ARRAY;
    }

    @Override
    protected int getSelectedIndex()
    {
        // Index 5 into the shared title array used by the other steps.
        return 5;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        View customView =
                view.findViewById(IdConstants.STEP_BUTTON);
        // If the inherited layout has no Button with this id, the label is left unchanged.
        if (customView instanceof Button) {
            ((Button) customView).setText(StringConstants.STEP_BUTTON_LABEL);
        }

        return view;
    }
}
