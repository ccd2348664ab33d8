package wizard.steps;

import constants.ArrayConstants;
import constants.IdConstants;
import constants.LayoutConstants;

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
        View view = inflateLayout(LayoutConstants.FRAGMENT_NAME_ENTRY, inflater, container);

        bouncyLayout = (BouncyRelativeLayout) view.findViewById(IdConstants.BOUNCY_LAYOUT);
        title = (TextView) view.findViewById(IdConstants.STEP_TEXT);
        input = (EditText) view.findViewById(IdConstants.NAME_INPUT);

        view.findViewById(IdConstants.STEP_BUTTON).setOnClickListener(v -> onSubmitClicked(v));

        bouncyLayout.setOnBounceChangeListener(y -> applyBounce(y));

        String[] titleStrings = getResources().getStringArray(ArrayConstants.TITLE_ARRAY);
        // Index 2 is read only when the array is long enough. Otherwise errorText stays empty, and
        // both the title and the validation error show an empty string.
        if (titleStrings.length > 2) {
            errorText = titleStrings[2];
        }
        title.setText(errorText);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has assigned input, so the field is never null here.
        input.requestFocus();
    }

    private void onSubmitClicked(View v) {
        submit();
    }

    /**
     * The title and the input move by the same amount in opposite directions.
     */
    private void applyBounce(int y) {
        title.setTranslationY(y);
        input.setTranslationY(-y);
    }

    public void submit() {
        // Any non-empty text passes, including whitespace only, and the name is stored untrimmed.
        if (input.getText().length() > 0) {
            // When the fragment is detached the submit is dropped with no error shown.
            if (getWizardActivity() != null) {
                ((SetupWizardActivity) getWizardActivity()).setUserName(input.getText().toString());
                ((SetupWizardActivity) getWizardActivity()).dispatchResult(StepResult.CONTINUE);
            }
        } else {
            input.setError(errorText);
        }
    }
}
