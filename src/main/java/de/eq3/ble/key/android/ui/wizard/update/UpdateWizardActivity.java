/*
 * Hosts the firmware update wizard for one device. On creation it reads the stored device and sets
 * three flags from it: bleChipUpdateSupported and applicationUpdateSupported from the version
 * numbers checked through FirmwareUtils, and pairingEnabled. Together these flags decide how many
 * progress steps the wizard shows and which progress number each step maps to. An
 * UpdateFlowBuilder state machine drives the steps and shows each step's page. Wizard pages call
 * startUpdate, startTransfer and disconnectDevice to reach the device, and store any ErrorCode
 * here. If the bundle lacks a device id, the activity finishes at once.
 */
package de.eq3.ble.key.android.ui.wizard.update;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;

import ble.command.BootloaderCall;
import ble.command.PairingSet;
import res.R;
import app.core.StateMachine;
import firmware.update.FirmwareUtils;
import update.flow.UpdateFlowBuilder;
import update.flow.WizardStep;
import wizard.StepResult;
import wizard.WizardActivity;
import wizard.WizardFragment;

import de.eq3.ble.key.android.BluetoothLowEnergyApplication;
import de.eq3.ble.key.android.data.model.keyble.Device;
import de.eq3.ble.key.android.data.model.keyble.ErrorCode;

public class UpdateWizardActivity extends WizardActivity {

    private boolean applicationUpdateSupported;

    private boolean bleChipUpdateSupported;

    private String deviceId;

    /**
     * Null until a page calls setErrorCode.
     */
    private ErrorCode errorCode;

    private boolean pairingEnabled;

    public static Intent createIntent(Context context, String deviceId) {
        Intent intent = new Intent(context, UpdateWizardActivity.class);
        intent.putExtra("EXTRA_DEVICE_ID", deviceId);
        return intent;
    }

    public UpdateWizardActivity() {
        deviceId = "";
        bleChipUpdateSupported = false;
        applicationUpdateSupported = false;
        pairingEnabled = false;
        errorCode = null;
    }

    @Override
    public StateMachine createPresenter() {
        return new UpdateFlowBuilder(new StateMachine.Listener() {
            @Override
            public void onFinished() {
                finish();
            }

            @Override
            public void onTransition(Object fromStep, Object result) {
                handleTransition((WizardStep) fromStep, (StepResult) result);
            }

            public void handleTransition(WizardStep currentStep, StepResult result) {
                // A step without a page keeps the current fragment but still updates progress.
                WizardFragment screen = currentStep.createPage();
                if (screen != null) {
                    replaceFragment(screen);
                }
                goToStep(currentStep);
            }
        });
    }

    private void goToStep(WizardStep step) {
        // Starts from the step's ordinal and shifts it by the offsets below. When neither update
        // flag is set, the result is simply the ordinal plus one.
        int stepCode = step.ordinal();
        if (applicationUpdateSupported || bleChipUpdateSupported) {
            switch (step) {
                // With a BLE chip update and pairing, the result is the ordinal plus one. With a
                // BLE chip update but no pairing, it is the ordinal unchanged. Without a BLE chip
                // update, it is the ordinal minus two.
                case UPDATE_APPLICATION:
                    if (bleChipUpdateSupported) {
                        if (pairingEnabled) {
                            stepCode++;
                            break;
                        }
                    } else {
                        stepCode -= 2;
                        break;
                    }
                    break;
                // Traced cases: both updates with pairing give the ordinal plus one; an
                // application update only gives the ordinal minus two; a BLE chip update only,
                // without pairing, gives the ordinal minus one.
                case UPDATE_DONE:
                    if (!bleChipUpdateSupported) {
                        stepCode -= 2;
                    } else if (pairingEnabled) {
                        stepCode++;
                    }
                    if (!applicationUpdateSupported) {
                        stepCode--;
                        break;
                    }
                    break;
                default:
                    // All other steps use the ordinal plus one, the same as when no update flag is
                    // set.
                    stepCode++;
                    break;
            }
        } else {
            stepCode++;
        }
        setProgressValue(stepCode);
    }

    @Override
    protected int getMaxProgress() {
        // The full count applies when neither flag is set, or when both are set with pairing. An
        // application update only gives the count minus three. A BLE chip update without pairing
        // gives the count minus one, or minus two if there is also no application update.
        int max = WizardStep.values().length;
        if (applicationUpdateSupported || bleChipUpdateSupported) {
            if (!bleChipUpdateSupported) {
                max -= 3;
            } else if (!pairingEnabled) {
                max--;
            }
            if (!applicationUpdateSupported) {
                return max - 1;
            }
            return max;
        }
        return max;
    }

    @Override
    public int getDeviceId() {
        // Always 0; the device is addressed by the string from getDeviceAddress.
        return 0;
    }

    public String getDeviceAddress() {
        // String.valueOf gives the text "null" if the id was cleared to null.
        return String.valueOf(deviceId);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public boolean isPairingEnabled() {
        return pairingEnabled;
    }

    public boolean isApplicationUpdateSupported() {
        return applicationUpdateSupported;
    }

    public boolean isBleChipUpdateSupported() {
        return bleChipUpdateSupported;
    }

    public void startUpdate() {
        ((BluetoothLowEnergyApplication) getApp()).getConnectionManager().sendCommand(deviceId, new PairingSet(true));
    }

    public void startTransfer() {
        ((BluetoothLowEnergyApplication) getApp()).getConnectionManager().sendCommand(deviceId, new BootloaderCall());
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public void loadDevice() {
        ((BluetoothLowEnergyApplication) getApp()).getConnectionManager().connect(deviceId);
    }

    public void disconnectDevice() {
        ((BluetoothLowEnergyApplication) getApp()).getConnectionManager().disconnect(deviceId);
    }

    @Override
    public void onBackPressed() {
        dispatchResult(StepResult.BACK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the intent extras, so recreation keeps the same
        // device.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        // keep the screen on while the wizard runs
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (bundle != null) {
            deviceId = bundle.getString("EXTRA_DEVICE_ID");
        }
        if (deviceId != null) {
            // The flags below are set only here, so the progress calculations depend on onCreate
            // having run.
            Device device = getPersistence().getDevice(deviceId);
            bleChipUpdateSupported = FirmwareUtils.isVersionBefore(device.getBleChipMajorVersion(), device.getBleChipMinorVersion());
            // The application version is packed as major shifted left four bits, OR-ed with minor;
            // for example, major 1 and minor 2 give 0x12, which is 18.
            applicationUpdateSupported = FirmwareUtils.isBelowMinVersion(device.getApplicationMajorVersion() << 4 | device.getApplicationMinorVersion());
            pairingEnabled = device.isPairingEnabled();
            // WizardActivity.onCreate set the arc's range before these flags were known
            arcView.setArcMaxValue(getMaxProgress());
            // Sets the current value again after the maximum has changed.
            arcView.setValue(arcView.getValue());
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(device.getLabel() != null ? device.getLabel() : "");
                actionBar.setSubtitle(R.string.update_wizard_label);
                return;
            }
            return;
        }
        // Reached only when the bundle had no id and getString returned null. With no bundle at
        // all, deviceId keeps the empty string from the constructor and the branch above runs
        // instead.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The connection is requested again on every resume once permissions are granted,
        // including after disconnectDevice.
        if (permissionsGranted) {
            ((BluetoothLowEnergyApplication) getApp()).getConnectionManager().connect(deviceId);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under the key that onCreate reads back from savedInstanceState.
        outState.putString("EXTRA_DEVICE_ID", deviceId);
        super.onSaveInstanceState(outState);
    }
}
