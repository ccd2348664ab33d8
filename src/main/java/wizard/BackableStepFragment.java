/*
 * Adds a back action to a wizard step. After the base step layout is built, a backButton view, if
 * the layout has one, is shown and reports BACK to the hosting wizard activity.
 */
package wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import res.R;

public abstract class BackableStepFragment extends WizardStepFragment {

    Button backButton;

    private void onContinueClick(final View unused) {
        goBack();
    }

    /**
     * Does nothing when the fragment is not attached, since getWizardActivity then returns null.
     */
    public void goBack() {
        if (null != getWizardActivity()) {
            getWizardActivity().dispatchResult(StepResult.BACK);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View root = super.onCreateView(inflater, container, savedInstanceState);

        final View backView = root.findViewById(R.id.backButton);
        final View views = root.findViewById(R.id.views);

        backButton = (Button) root.findViewById(R.id.backButton);

        // The back button and the views container are optional in the layout; each is only made
        // visible when found, and the listener is only set when the back view exists.
        if (null != backView) {
            backButton.setOnClickListener(v -> BackableStepFragment.this.onContinueClick(v));
            backView.setVisibility(View.VISIBLE);
        }
        if (null != views) {
            views.setVisibility(View.VISIBLE);
        }

        return root;
    }
}
