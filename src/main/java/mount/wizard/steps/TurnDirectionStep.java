/*
 * Lets the user choose a left or right turn direction and stores it in the mounting activity's
 * mount options as soon as an icon is tapped. onCreateView inflates the layout, and bindViews
 * stores the views and sets the click handlers. onViewCreated then reads the current direction
 * from the activity and shows it. applyLeftTurn and applyRightTurn keep the icon selection, the
 * stored option and the label in step, while the OK and back buttons only dispatch CONTINUE or
 * BACK.
 */
package mount.wizard.steps;

import res.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import wizard.StepResult;
import wizard.WizardFragment;

import de.eq3.ble.key.android.data.model.keyble.MountOptions;
import de.eq3.ble.key.android.ui.wizard.mount.MountingWizardActivity;
import de.eq3.ble.key.android.view.BouncyRelativeLayout;

public class TurnDirectionStep extends WizardFragment {

    ImageView leftIcon;

    ImageView rightIcon;

    TextView directionLabel;

    ViewGroup contentGroup;

    private void onContinueClicked(View _view) {
        goForward();
    }

    private void onBackClicked(View _view) {
        goBack();
    }

    private void onLeftClicked(View _view) {
        selectLeft();
    }

    private void onRightClicked(View _view) {
        selectRight();
    }

    /**
     * Must run before onViewCreated and before any click, because the apply methods use the fields
     * assigned here.
     */
    private void bindViews(View _view) {
        final TextView titleLabel = (TextView) _view.findViewById(R.id.wizardTitle);
        leftIcon = (ImageView) _view.findViewById(R.id.turn_left_icon);
        rightIcon = (ImageView) _view.findViewById(R.id.turn_right_icon);
        directionLabel = (TextView) _view.findViewById(R.id.turn_direction_label);
        contentGroup = (ViewGroup) _view.findViewById(R.id.content_container);

        _view.findViewById(R.id.okButton).setOnClickListener(_view1 -> onContinueClicked(_view1));
        _view.findViewById(R.id.backButton).setOnClickListener(_view2 -> onBackClicked(_view2));
        _view.findViewById(R.id.turn_left_icon).setOnClickListener(_view3 -> onLeftClicked(_view3));
        _view.findViewById(R.id.turn_right_icon).setOnClickListener(_view4 -> onRightClicked(_view4));

        String[] titles = getResources().getStringArray(R.array.mount_wizard_titles);

        // Index 4 of the shared array is this screen's title; a shorter array keeps the layout's
        // own text.
        if (titles.length > 4) {
            titleLabel.setText(titles[4]);
        }

        final View progressDots = _view.findViewById(R.id.progress_dots);
        final BouncyRelativeLayout bouncyLayout = (BouncyRelativeLayout) _view.findViewById(R.id.bouncyLayout);

        // The title moves down and the content moves up by the bounce height, so a bounce of 10
        // pixels puts 20 pixels between them.
        bouncyLayout.setOnBounceChangeListener(new BouncyRelativeLayout.OnBounceChangeListener() {
            @Override
            public void onBounceChanged(int _bounceHeight) {
                titleLabel.setTranslationY(_bounceHeight);
                contentGroup.setTranslationY(-_bounceHeight);
            }
        });
    }

    /**
     * Dispatches only while attached; nothing needs saving because each selection is stored as it
     * happens.
     */
    public void goBack() {
        if (getWizardActivity() != null) {
            ((MountingWizardActivity) getWizardActivity()).dispatchResult(StepResult.BACK);
        }
    }

    public void selectLeft() {
        applyLeftTurn();
    }

    public void goForward() {
        if (getWizardActivity() != null) {
            ((MountingWizardActivity) getWizardActivity()).dispatchResult(StepResult.CONTINUE);
        }
    }

    public void selectRight() {
        applyRightTurn();
    }

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState) {
        final View layout = inflateLayout(R.layout.fragment_turn_direction, _inflater, _container);

        bindViews(layout);

        return layout;
    }

    /**
     * Requires the activity to hold mount options. A null direction makes the switch throw
     * NullPointerException, and any value other than LEFT or RIGHT leaves both icons and the label
     * unchanged.
     */
    @Override
    public void onViewCreated(View _view, Bundle _savedInstanceState) {
        super.onViewCreated(_view, _savedInstanceState);

        final MountOptions.TurnDirection turnDirection = ((MountingWizardActivity) getWizardActivity()).getMountOptions().getTurnDirection();

        switch (turnDirection) {
            case RIGHT:
                applyRightTurn();
                break;
            case LEFT:
                applyLeftTurn();
                break;
        }
    }

    /**
     * The choice is written to the shared options at once, so it survives a BACK result. It is
     * also what TransmitDataStep later sends from the activity's options.
     */
    void applyLeftTurn() {
        leftIcon.setSelected(true);
        rightIcon.setSelected(false);
        ((MountingWizardActivity) getWizardActivity()).getMountOptions().setTurnDirection(MountOptions.TurnDirection.LEFT);
        directionLabel.setText(R.string.turn_left);
    }

    void applyRightTurn() {
        rightIcon.setSelected(true);
        leftIcon.setSelected(false);
        ((MountingWizardActivity) getWizardActivity()).getMountOptions().setTurnDirection(MountOptions.TurnDirection.RIGHT);
        directionLabel.setText(R.string.turn_right);
    }
}
