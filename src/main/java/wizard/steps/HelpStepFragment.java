/*
 * A wizard step on the base step layout that adds a help icon; tapping the icon opens a message
 * dialog with the help title and text. The icon moves with the layout's bounce together with the
 * step icon and title. bounceLayout, iconView and titleView are not declared here but inherited,
 * and they are used only after super.onCreateView has returned.
 */
package wizard.steps;

import res.R;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.ui.base.MessageDialogFragment;

import androidx.core.content.res.ResourcesCompat;
import wizard.WizardStepFragment;

public class HelpStepFragment extends WizardStepFragment
{
    ImageView helpIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        helpIcon = (ImageView) view.findViewById(
                R.id.help_icon);

        helpIcon.setOnClickListener(v -> onContinueClick(v));
        bounceLayout.setOnBounceChangeListener(y -> onBounce(y));
        helpIcon.setVisibility(View.VISIBLE);

        return view;
    }

    private void onContinueClick(View v)
    {
        showHelpDialog();
    }

    /**
     * For a bounce offset y of 10, the step icon moves up 10 pixels while the title and the help
     * icon move down 10.
     */
    private void onBounce(int y)
    {
        iconView.setTranslationY(-y);
        titleView.setTranslationY(y);
        helpIcon.setTranslationY(y);
    }

    @Override
    protected Drawable getIcon()
    {
        return ResourcesCompat.getDrawable(getResources(), R.drawable.help_step_icon, null);
    }

    @Override
    protected int getTitleArrayResId()
    {
        return R.array.setup_titles;
    }

    @Override
    protected int getSelectedIndex()
    {
        return 3;
    }

    void showHelpDialog()
    {
        MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                getString(R.string.help_title),
                getString(R.string.help_message));

        dialog.show(getWizardActivity().getSupportFragmentManager(), null);
    }
}
