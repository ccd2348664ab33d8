/*
 * Shows the mount-plate screen through the base step fragment and adds a plate icon that opens an
 * information dialog. The base class supplies the layout, iconView, titleView and bounceLayout, so
 * onCreateView calls super first and then hooks the extra icon into the bounce animation.
 */
package mount.wizard.steps;

import res.R;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.ui.base.MessageDialogFragment;

import androidx.core.content.res.ResourcesCompat;

import wizard.BackableStepFragment;

public class MountPlateStep extends BackableStepFragment {

    ImageView plateIcon;

    private void onContinueClick(View _view) {
        showInfoDialog();
    }

    /**
     * The main icon moves up while the title and the plate icon move down by the bounce height,
     * which keeps the plate icon aligned with the title.
     */
    private void onBounce(int _bounceHeight) {
        iconView.setTranslationY(-_bounceHeight);
        titleView.setTranslationY(_bounceHeight);
        plateIcon.setTranslationY(_bounceHeight);
    }

    @Override
    protected Drawable getIcon() {
        return ResourcesCompat.getDrawable(getResources(), R.drawable.mount_plate, null);
    }

    @Override
    protected int getTitleArrayResId() {
        return R.array.mount_wizard_titles;
    }

    @Override
    protected int getSelectedIndex() {
        return 1;
    }

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState) {
        final View layout = super.onCreateView(_inflater, _container, _savedInstanceState);

        plateIcon = (ImageView) layout.findViewById(R.id.mount_plate_info);
        // Tapping the plate icon calls onContinueClick, which only shows the dialog and dispatches
        // no step result.
        plateIcon.setOnClickListener(_view -> onContinueClick(_view));

        bounceLayout.setOnBounceChangeListener(_bounce -> onBounce(_bounce));

        plateIcon.setVisibility(View.VISIBLE);

        return layout;
    }

    void showInfoDialog() {
        MessageDialogFragment dialogFragment = MessageDialogFragment.newInstance(getString(R.string.mount_plate_info_title),
                getString(R.string.mount_plate_info_message));

        dialogFragment.show(getWizardActivity().getSupportFragmentManager(), null);
    }
}
