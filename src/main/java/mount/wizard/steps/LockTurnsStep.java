/*
 * Lets the user pick a number of lock turns from 1 to 4 and stores it in the mounting activity's
 * mount options. The picker starts from those options, or from 2 when the activity has none. The
 * value is written back only when OK is pressed, just before CONTINUE is dispatched, so pressing
 * back discards a changed value.
 */
package mount.wizard.steps;

import res.R;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import widget.NumberPickerUtils;

import wizard.StepResult;
import wizard.WizardFragment;

import de.eq3.ble.key.android.ui.wizard.mount.MountingWizardActivity;
import de.eq3.ble.key.android.view.BouncyRelativeLayout;
import de.eq3.ble.key.android.view.StyledNumberPicker;

public class LockTurnsStep extends WizardFragment {

    StyledNumberPicker numberPicker;

    private void onContinueClicked(View _view) {
        saveAndContinue();
    }

    private void onBackClicked(View _view) {
        goBack();
    }

    /**
     * The title moves down by the bounce height while the picker moves up by the same amount, so a
     * bounce of 20 pixels spreads them 40 pixels apart.
     */
    private void onBounced(TextView _titleLabel, int _bounceHeight) {
        _titleLabel.setTranslationY(_bounceHeight);
        numberPicker.setTranslationY(-_bounceHeight);
    }

    private void setupViews(View _view) {
        final TextView titleLabel = (TextView) _view.findViewById(R.id.wizardTitle);
        String[] titles = getResources().getStringArray(R.array.mount_wizard_titles);

        // Index 5 of the shared array is this screen's title; a shorter array leaves the layout's
        // own text in place.
        if (titles.length > 5) {
            titleLabel.setText(titles[5]);
        }

        NumberPickerUtils.applyStyle(numberPicker);
        // The range is set before loadLockTurns runs, so the stored or default value is assigned
        // against the limits 1 to 4.
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(4);
        loadLockTurns();

        final BouncyRelativeLayout bouncyLayout = (BouncyRelativeLayout) _view.findViewById(R.id.bouncyLayout);

        bouncyLayout.setOnBounceChangeListener(_bounce -> onBounced(titleLabel, _bounce));
    }

    private void loadLockTurns() {
        if (((MountingWizardActivity) getWizardActivity()).getMountOptions() != null) {
            int turns = ((MountingWizardActivity) getWizardActivity()).getMountOptions().getLockTurns();

            numberPicker.setValue(turns);
        }
        else {
            Log.d("MontageWizard", "Mount options not available. Using defaults");
            numberPicker.setValue(2);
        }
    }

    public void goBack() {
        if (getWizardActivity() != null) {
            ((MountingWizardActivity) getWizardActivity()).dispatchResult(StepResult.BACK);
        }
    }

    /**
     * Runs only while attached to the activity. The chosen value is stored before the result is
     * dispatched, so the options already hold it when the flow moves on.
     */
    public void saveAndContinue() {
        if (getWizardActivity() != null) {
            ((MountingWizardActivity) getWizardActivity()).getMountOptions().setLockTurns(numberPicker.getValue());
            ((MountingWizardActivity) getWizardActivity()).dispatchResult(StepResult.CONTINUE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState) {
        final View layout = inflateLayout(R.layout.fragment_lock_turns, _inflater, _container);

        // numberPicker must be bound before setupViews, which styles the picker and loads its
        // value.
        numberPicker = (StyledNumberPicker) layout.findViewById(R.id.lock_turns_picker);

        layout.findViewById(R.id.okButton).setOnClickListener(_view -> onContinueClicked(_view));
        layout.findViewById(R.id.backButton).setOnClickListener(_view -> onBackClicked(_view));
        setupViews(layout);

        return layout;
    }
}
