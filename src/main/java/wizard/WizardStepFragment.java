/*
 * Base for one wizard step screen. It inflates the shared step layout and wires the OK button to
 * send CONTINUE to the hosting activity. The subclass supplies the icon and the index into a title
 * array. Bounces of the layout move the icon and the title in opposite directions.
 */
package wizard;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import res.R;

import de.eq3.ble.key.android.view.BouncyRelativeLayout;

public abstract class WizardStepFragment extends WizardFragment {

    protected Button continueButton;

    protected ImageView iconView;

    protected TextView titleView;

    protected BouncyRelativeLayout bounceLayout;

    private void onContinueClick(final View unused) {
        onNext();
    }

    /**
     * A bounce value of 10 moves the icon up by 10 pixels and the title down by 10, so the two
     * spread apart.
     */
    private void onBounce(final int val) {
        iconView.setTranslationY(-val);
        titleView.setTranslationY(val);
    }

    /**
     * Overridable hook run by the OK button; by default it only sends CONTINUE.
     */
    public void onNext() {
        sendContinue();
    }

    /**
     * Skipped when detached, since getWizardActivity then returns null.
     */
    protected void sendContinue() {
        if (null != getWizardActivity()) {
            getWizardActivity().dispatchResult(StepResult.CONTINUE);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        final View rootView = inflateLayout(R.layout.fragment_wizard_step, inflater, container);

        continueButton = (Button) rootView.findViewById(R.id.okButton);
        continueButton.setOnClickListener(v -> this.onContinueClick(v));

        iconView = (ImageView) rootView.findViewById(R.id.wizardIcon);
        titleView = (TextView) rootView.findViewById(R.id.wizardTitle);

        bounceLayout = (BouncyRelativeLayout) rootView.findViewById(R.id.bouncyLayout);
        bounceLayout.setOnBounceChangeListener(i -> this.onBounce(i));

        // A negative index or one past the array's end leaves the title empty; for example, with a
        // 3-entry array, index 2 shows the third title and index 3 shows none.
        final int position = getSelectedIndex();
        String title = "";

        if (position >= 0) {
            final CharSequence[] titles = getResources().getTextArray(getTitleArrayResId());
            if (position < titles.length) {
                title = String.valueOf(titles[position]);
            }
        }
        titleView.setText(title);

        iconView.setImageDrawable(getIcon());

        return rootView;
    }

    protected abstract Drawable getIcon();

    protected abstract int getTitleArrayResId();

    protected abstract int getSelectedIndex();
}
