package wizard;

import app.ui.base.BaseFragment;

/**
 * A base fragment which is extended by fragments eligible to dispatch wizard-related state changes
 * to the hosting wizard activity. The event types are encapsulated within {@link StepResult} and
 * can be dispatched from within fulfilling state fragments.
 */
public abstract class WizardFragment extends BaseFragment {

    /**
     * The host must be a WizardActivity, otherwise the cast throws. Returns null while detached.
     */
    protected WizardActivity getWizardActivity() {
        return ((WizardActivity) getActivity());
    }
}
