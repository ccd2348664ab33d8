/*
 * Collects the device label for the setup wizard. Pressing OK stores a non-empty entry on the
 * setup activity and moves on, while an empty entry marks the field with an error. The title and
 * that error share one string from the setup title array, and the title and field move in opposite
 * directions as the layout bounces.
 */
package wizard.steps;

import res.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import wizard.StepResult;
import wizard.WizardFragment;

import de.eq3.ble.key.android.ui.wizard.setup.SetupWizardActivity;
import de.eq3.ble.key.android.view.BouncyRelativeLayout;

public class NameEntryFragment extends WizardFragment {
    EditText input;
    BouncyRelativeLayout bouncyLayout;
    TextView title;
    private String errorText = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflateLayout(R.layout.fragment_name_entry, inflater, container);

        bouncyLayout = (BouncyRelativeLayout) view.findViewById(R.id.bouncyLayout);
        title = (TextView) view.findViewById(R.id.wizardTitle);
        input = (EditText) view.findViewById(R.id.name_input);

        view.findViewById(R.id.okButton).setOnClickListener(v -> onSubmitClicked(v));

        bouncyLayout.setOnBounceChangeListener(y -> applyBounce(y));

        String[] titleStrings = getResources().getStringArray(R.array.setup_titles);
        // With fewer than three titles, errorText stays empty, so the title is blank and an empty
        // submit sets an empty error.
        if (titleStrings.length > 2) {
            errorText = titleStrings[2];
        }
        title.setText(errorText);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        input.requestFocus();
    }

    private void onSubmitClicked(View v) {
        submit();
    }

    private void applyBounce(int y) {
        title.setTranslationY(y);
        input.setTranslationY(-y);
    }

    public void submit() {
        // Only the length is checked, so spaces alone pass. The label is stored before CONTINUE is
        // dispatched, and a detached fragment does nothing.
        if (input.getText().length() > 0) {
            if (getWizardActivity() != null) {
                ((SetupWizardActivity) getWizardActivity()).setDeviceLabel(input.getText().toString());
                ((SetupWizardActivity) getWizardActivity()).dispatchResult(StepResult.CONTINUE);
            }
        } else {
            input.setError(errorText);
        }
    }
}
