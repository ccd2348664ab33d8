package wizard;

import app.core.StateMachine;
import app.ui.base.BaseBluetoothActivity;

import res.R;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.TextView;

import de.eq3.ble.key.android.view.OpenArcView;

/**
 * A base implementation providing the framework for displaying a multi-stage wizard, capable of
 * displaying one {@link WizardFragment} instance at once.
 * <p>
 * The wizard is state driven and an instance of {@link StateMachine} is mandatory to be constructed
 * for each instance of wizard.
 */
public abstract class WizardActivity extends BaseBluetoothActivity {

    /**
     * Set in onCreate; dispatchResult relies on it being there.
     */
    private StateMachine presenter;


    protected OpenArcView arcView;

    protected TextView valueText;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard);

        valueText = (TextView) findViewById(R.id.progressValue);
        arcView = (OpenArcView) findViewById(R.id.progressArcView);
        // The arc runs from 0 to getMaxProgress(), which is read here before the presenter is
        // created.
        arcView.setArcMinValue(0f);
        arcView.setArcMaxValue(getMaxProgress());

        // Started only after the views are bound, so the state machine can already switch
        // fragments and set progress.
        presenter = createPresenter();
        presenter.start();
    }

    /**
     * Provides the {@link StateMachine} which drives this wizard. It receives every
     * {@link StepResult} reported by the step fragments through {@link #dispatchResult(StepResult)}.
     *
     * @return state machine instance
     */
    public abstract StateMachine createPresenter();

    public void dispatchResult(final StepResult result) {
        presenter.processEvent(result);
    }

    /**
     * Uses the same animations for entering, leaving and back-stack pops. commit() runs the swap
     * asynchronously.
     */
    protected void replaceFragment(final WizardFragment frg) {
        final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit,
                R.anim.fragment_enter, R.anim.fragment_exit);
        fragmentTransaction.replace(R.id.container, frg);
        fragmentTransaction.commit();
    }


    /**
     * The same index drives both the arc and the number beside it.
     */
    protected void setProgressValue(final int index) {
        arcView.setValue(index);
        valueText.setText(String.valueOf(index));
    }

    protected abstract int getMaxProgress();

    public abstract int getDeviceId();

    /**
     * (Re)connects the wizard's device, if it has one, once Bluetooth is ready.
     */
    public abstract void loadDevice();

    @Override
    public void onBluetoothReady() {
        loadDevice();
    }
}
