/*
 * Hosts the mounting wizard for one lock, chosen by the device id passed in the intent. A
 * MountWizardFlow state machine drives the steps. On each transition the activity shows the step's
 * screen and moves the progress indicator, and when the flow finishes the activity closes. While
 * the activity is open, a device monitor loader asks for the mount options whenever the device is
 * connected but has none stored. The options are kept on the activity, so wizard screens can read
 * and replace them.
 */
package de.eq3.ble.key.android.ui.wizard.mount;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import ble.command.MountOptionsRequest;
import res.R;
import app.core.StateMachine;
import mount.wizard.flow.MountStep;
import mount.wizard.flow.MountWizardFlow;
import wizard.StepResult;
import wizard.WizardActivity;
import wizard.WizardFragment;

import de.eq3.ble.key.android.BluetoothLowEnergyApplication;
import de.eq3.ble.key.android.data.model.Origin;
import de.eq3.ble.key.android.data.model.keyble.Device;
import de.eq3.ble.key.android.data.model.keyble.MountOptions;
import de.eq3.ble.key.android.data.monitor.DeviceMonitor;

public class MountingWizardActivity extends WizardActivity {

    /**
     * Starts empty. onCreate overwrites it from saved state or intent extras, and it can become
     * null if that bundle lacks the key.
     */
    private String deviceId;

    private MountOptions mountOptions;

    public static Intent createIntent(Context context, String deviceId) {
        Intent intent = new Intent(context, MountingWizardActivity.class);
        // The same key is read in onCreate and written in onSaveInstanceState, so all three places
        // must use one spelling.
        intent.putExtra("EXTRA_DEVICE_ID", deviceId);
        return intent;
    }

    public MountingWizardActivity() {
        deviceId = "";
        mountOptions = new MountOptions();
    }

    @Override
    public StateMachine createPresenter() {
        return new MountWizardFlow(new StateMachine.Listener() {

            @Override
            public void onFinished() {
                finish();
            }

            @Override
            public void onTransition(Object fromStep, Object result) {
                handleTransition((MountStep) fromStep, (StepResult) result);
            }

            public void handleTransition(MountStep currentStep, StepResult result) {
                // A step may have no screen; then the current fragment stays and only the progress
                // is updated.
                WizardFragment screen = currentStep.createScreen();
                if (screen != null) {
                    replaceFragment(screen);
                }
                goToStep(currentStep);
            }
        });
    }

    private void requestMountOptions() {
        MountOptionsRequest request = new MountOptionsRequest();
        ((BluetoothLowEnergyApplication) getApp()).getConnectionManager().sendCommand(deviceId, request);
    }

    private void goToStep(MountStep step) {
        // The progress is the ordinal plus one, so the first step shows 1 and the last step shows
        // values().length, which matches getMaxProgress.
        setProgressValue(step.ordinal() + 1);
    }

    @Override
    protected int getMaxProgress() {
        return MountStep.values().length;
    }

    @Override
    public int getDeviceId() {
        // Always returns 0; this activity identifies its device by the string returned from
        // getDeviceAddress instead.
        return 0;
    }

    public String getDeviceAddress() {
        // String.valueOf turns a null id into the text "null" instead of returning null.
        return String.valueOf(deviceId);
    }

    public MountOptions getMountOptions() {
        return mountOptions;
    }

    public void setMountOptions(MountOptions mountOptions) {
        this.mountOptions = mountOptions;
    }

    @Override
    public void loadDevice() {
        ((BluetoothLowEnergyApplication) getApp()).getConnectionManager().connect(deviceId);
    }

    @Override
    public void onBackPressed() {
        dispatchResult(StepResult.BACK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the intent, so a recreated activity keeps the device
        // it was showing.
        Bundle bundle = (savedInstanceState != null) ? savedInstanceState : getIntent().getExtras();
        if (bundle != null ) {
            deviceId = bundle.getString("EXTRA_DEVICE_ID");
        }

        // Without an id, neither the title nor the device monitor is set up.
        if (deviceId != null) {

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                Device device = getPersistence().getDevice(deviceId);
                actionBar.setTitle((device.getLabel() != null) ? device.getLabel() : "");
                actionBar.setSubtitle(R.string.mounting_wizard_label);
            }

            // Every load passes through onDeviceChanged. A request is sent on each load where the
            // device is connected and mount options are still null, so several loads in that state
            // send several requests.
            getLoaderManager().initLoader(0, null, new DeviceMonitor<Device>(this, deviceId) {

                @Override
                public void onLoad(Device data, Origin source){
                    onDeviceChanged(data, source);
                }

                public void onDeviceChanged(final Device device, Origin source) {
                    if (device.isConnected() && (device.getMountOptions() == null)) {
                        requestMountOptions();
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The connection is requested again on every resume, but only once the inherited
        // permissionsGranted flag is set.
        if (permissionsGranted) {
            ((BluetoothLowEnergyApplication) getApp()).getConnectionManager().connect(deviceId);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The id is stored under the key that onCreate reads back from savedInstanceState.
        outState.putString("EXTRA_DEVICE_ID", deviceId);
        super.onSaveInstanceState(outState);
    }
}
