/*
 * Lets the user choose a horizontal or vertical neutral position and writes the choice straight
 * into the mounting activity's mount options. When the view is created, the stored device's
 * options are cloned into the activity if they exist. Otherwise the content is hidden behind a
 * loading animation, and a device monitor on loader 4711 waits until the connected device reports
 * its options. applyHorizontal and applyVertical change the selected icon, the label and the
 * stored value together. The buttons dispatch BACK or CONTINUE without any further saving.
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

import de.eq3.ble.key.android.data.model.Origin;
import de.eq3.ble.key.android.data.model.keyble.Device;
import de.eq3.ble.key.android.data.model.keyble.MountOptions;
import de.eq3.ble.key.android.data.monitor.DeviceMonitor;
import de.eq3.ble.key.android.ui.wizard.mount.MountingWizardActivity;
import de.eq3.ble.key.android.view.BouncyRelativeLayout;

public class NeutralPositionStep extends WizardFragment {

    BouncyRelativeLayout bouncyLayout;

    TextView titleText;

    ImageView horizontalIcon;

    ImageView verticalIcon;

    TextView neutralLabel;

    ViewGroup contentGroup;

    /**
     * The loading animation may be absent from the layout, so it is hidden only when found; the
     * content and title become visible either way.
     */
    private void showContent() {
        final View animation = getView().findViewById(R.id.loading_animation);

        if (animation != null) {
            animation.setVisibility(View.GONE);
        }

        contentGroup.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
    }

    private void onBackClicked(View _view) {
        goBack();
    }

    private void onContinueClicked(View _view) {
        goForward();
    }

    private void onHorizontalClicked(View _view) {
        selectHorizontal();
    }

    private void onVerticalClicked(View _view) {
        selectVertical();
    }

    /**
     * Index 2 of the shared array is this screen's title; a shorter array leaves the title empty.
     */
    private void setTitle() {
        String[] stringArray = getResources().getStringArray(R.array.mount_wizard_titles);

        String str = "";
        if (stringArray.length > 2) {
            str = stringArray[2];
        }

        titleText.setText(str);
    }

    /**
     * INVISIBLE rather than GONE keeps the content's space in the layout while the loading
     * animation shows.
     */
    private void hideContent() {
        final View animation = getView().findViewById(R.id.loading_animation);

        if (animation != null) {
            animation.setVisibility(View.VISIBLE);
        }

        contentGroup.setVisibility(View.INVISIBLE);
        titleText.setVisibility(View.INVISIBLE);
    }

    /**
     * Requires the activity's mount options to be set. A null position makes the switch throw
     * NullPointerException, and any value other than HORIZONTAL or VERTICAL leaves both icons as
     * they are.
     */
    private void applyNeutralPosition() {
        final MountOptions.NeutralPosition position = ((MountingWizardActivity) getWizardActivity()).getMountOptions().getNeutralPosition();

        switch (position) {
            case HORIZONTAL:
                applyHorizontal();
                break;
            case VERTICAL:
                applyVertical();
        }
    }

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState) {
        final View layout = inflateLayout(R.layout.fragment_neutral_position, _inflater, _container);

        bouncyLayout = (BouncyRelativeLayout) layout.findViewById(R.id.bouncyLayout);
        contentGroup = (ViewGroup) layout.findViewById(R.id.content_container);
        titleText = (TextView) layout.findViewById(R.id.wizardTitle);
        horizontalIcon = (ImageView) layout.findViewById(R.id.horizontal_icon);
        verticalIcon = (ImageView) layout.findViewById(R.id.vertical_icon);
        neutralLabel = (TextView) layout.findViewById(R.id.neutral_position_label);

        layout.findViewById(R.id.backButton).setOnClickListener(_view -> onBackClicked(_view));
        layout.findViewById(R.id.okButton).setOnClickListener(_view1 -> onContinueClicked(_view1));
        layout.findViewById(R.id.horizontal_icon).setOnClickListener(_view2 -> onHorizontalClicked(_view2));
        layout.findViewById(R.id.vertical_icon).setOnClickListener(_view3 -> onVerticalClicked(_view3));

        setTitle();

        // The title and the content move apart by the bounce height, the title down and the
        // content up.
        bouncyLayout.setOnBounceChangeListener(new BouncyRelativeLayout.OnBounceChangeListener() {
            @Override
            public void onBounceChanged(int _bounceHeight) {
                titleText.setTranslationY(_bounceHeight);
                contentGroup.setTranslationY(-_bounceHeight);
            }
        });

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Loader 4711 is the monitor started in onViewCreated. Destroying it here ends device
        // updates once the step's view is gone; a step that only stops gets them again on start.
        getLoaderManager().destroyLoader(4711);
    }

    /**
     * Runs after onCreateView, so the bound views exist. If no stored device matches the
     * activity's address, nothing is loaded and the content keeps the visibility set in the
     * layout.
     */
    @Override
    public void onViewCreated(View _view, Bundle _savedInstanceState) {
        super.onViewCreated(_view, _savedInstanceState);

        String address = ((MountingWizardActivity) getWizardActivity()).getDeviceAddress();

        final Device device = ((MountingWizardActivity) getWizardActivity()).getPersistence().getDevice(address);

        if (device != null) {
            if (device.getMountOptions() != null) {
                // The activity receives the clone of the device's options. If clone throws, the
                // trace is printed and applyNeutralPosition still reads whatever options the
                // activity already holds.
                try {
                    ((MountingWizardActivity) getWizardActivity()).setMountOptions((MountOptions) device.getMountOptions().clone());
                } catch (CloneNotSupportedException _e) {
                    _e.printStackTrace();
                }

                applyNeutralPosition();
            }
            else {
                hideContent();

                // Wait until the connected device reports its mount options
                getLoaderManager().initLoader(4711, null, new DeviceMonitor<Device>(getWizardActivity(), address) {
                    // Only the first qualifying report copies options into the activity, so later
                    // device updates do not overwrite a position the user has already picked.
                    // showContent and applyNeutralPosition still run on every such report and
                    // reapply the activity's current value.
                    private boolean mountOptionsApplied = false;

                    @Override
                    public void onLoad(Device _value, Origin _origin) {
                        this.handleDevice(_value, _origin);
                    }

                    public void handleDevice(Device _device, Origin _origin) {
                        // Reports from a disconnected device, or ones without options, are
                        // ignored, which leaves the loading animation in place.
                        if (_device.isConnected() && _device.getMountOptions() != null) {
                            if (!mountOptionsApplied) {
                                mountOptionsApplied = true;

                                try {
                                    ((MountingWizardActivity) getWizardActivity()).setMountOptions((MountOptions) _device.getMountOptions().clone());
                                } catch (CloneNotSupportedException _e) {
                                    _e.printStackTrace();
                                }
                            }

                            showContent();

                            applyNeutralPosition();
                        }
                    }
                });
            }
        }
    }

    public void goBack() {
        if (getWizardActivity() != null) {
            ((MountingWizardActivity) getWizardActivity()).dispatchResult(StepResult.BACK);
        }
    }

    public void selectHorizontal() {
        applyHorizontal();
    }

    /**
     * Dispatches only while attached. The position needs no saving here because each selection has
     * already written it.
     */
    public void goForward() {
        if (getWizardActivity() != null) {
            ((MountingWizardActivity) getWizardActivity()).dispatchResult(StepResult.CONTINUE);
        }
    }

    public void selectVertical() {
        applyVertical();
    }

    /**
     * Icon selection, stored option and label change together, so the screen matches the value
     * held in the activity's options.
     */
    void applyHorizontal() {
        horizontalIcon.setSelected(true);
        verticalIcon.setSelected(false);
        ((MountingWizardActivity) getWizardActivity()).getMountOptions().setNeutralPosition(MountOptions.NeutralPosition.HORIZONTAL);
        neutralLabel.setText(R.string.neutral_horizontal);
    }

    void applyVertical() {
        verticalIcon.setSelected(true);
        horizontalIcon.setSelected(false);
        neutralLabel.setText(R.string.neutral_vertical);
        ((MountingWizardActivity) getWizardActivity()).getMountOptions().setNeutralPosition(MountOptions.NeutralPosition.VERTICAL);
    }
}
