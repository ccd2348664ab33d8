/*
 * Each transition of a SetupWizardFlow state machine shows that step's screen and sets the
 * progress to the step's ordinal plus one. When the flow finishes, an activity result is set and
 * then the activity closes. Step screens write the label and device data into this activity
 * through the setters. markSuccessful must be called before the flow finishes, otherwise the
 * caller receives RESULT_CANCELED.
 */
package de.eq3.ble.key.android.ui.wizard.setup;

import android.content.Context;
import android.content.Intent;

import app.core.StateMachine;
import firmware.update.FirmwareUtils;
import setup.SetupStep;
import setup.SetupWizardFlow;
import wizard.StepResult;
import wizard.WizardActivity;
import wizard.WizardFragment;

/**
 * Collects the lock's label and device data across the setup steps and reports the new device to
 * the caller when the flow ends.
 */
public class SetupWizardActivity extends WizardActivity {

    private String deviceLabel;

    private String formattedAddress;

    private String authKey;

    private String deviceName;

    private String deviceAddress;
    /**
     * Stays false unless markSuccessful runs, so leaving the flow early ends in RESULT_CANCELED.
     */
    private boolean resultOk;

    public static Intent createIntent(Context context) {
        return new Intent(context, SetupWizardActivity.class);
    }

    public SetupWizardActivity() {
        resultOk = false;
    }

    private void sendResult() {
        // OK is returned only after markSuccessful(), together with the colon-formatted address.
        if (resultOk) {
            Intent intent = new Intent();
            intent.putExtra("ACTIVITY_RESULT_SETUP_WIZARD_NEW_DEVICE_DATA_STRING_ID", formattedAddress);
            setResult(RESULT_OK, intent);
            return;
        }
        setResult(RESULT_CANCELED);
    }

    @Override
    public StateMachine createPresenter() {
        return new SetupWizardFlow(new StateMachine.Listener() {
            @Override
            public void onFinished() {
                // The result is set before finish(), so the caller receives it when the activity
                // closes.
                sendResult();
                finish();
            }

            @Override
            public void onTransition(Object fromStep, Object result) {
                handleTransition((SetupStep) fromStep, (StepResult) result);
            }

            public void handleTransition(SetupStep currentStep, StepResult result) {
                WizardFragment screen = currentStep.createScreen();
                if (screen != null) {
                    replaceFragment(screen);
                }
                goToStep(currentStep);
            }
        });
    }

    @Override
    protected int getMaxProgress() {
        return SetupStep.values().length;
    }

    public String getFormattedAddress() {
        // Gives the text "null" if setDeviceData never ran.
        return String.valueOf(formattedAddress);
    }

    public String getDeviceLabel() {
        return deviceLabel;
    }

    public byte[] getKeyBytes() {
        // The hex string given to setDeviceData is converted to bytes on every call; nothing is
        // cached.
        return FirmwareUtils.hexToBytes(authKey);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceLabel(String deviceLabel) {
        this.deviceLabel = deviceLabel;
    }

    public void setDeviceData(String address, String authKey, String deviceName) {
        this.deviceAddress = address;

        // separate the hex byte pairs of the address with colons
        this.formattedAddress = "";
        // A null address leaves formattedAddress as the empty string set just above.
        if (address != null) {
            StringBuilder sb = new StringBuilder(address);
            // Colons are inserted from right to left, so positions not yet used keep their index.
            // For "001A2B3C4D5E", with length 12, i runs 10, 8, 6, 4, 2 and gives
            // "00:1A:2B:3C:4D:5E". An odd length leaves three characters in front ("ABCDE" becomes
            // "ABC:DE"), and three characters or fewer get no colon.
            for (int i = address.length() - 2; i >= 2; i -= 2) {
                sb.insert(i, ':');
            }
            this.formattedAddress = sb.toString();
        }

        this.authKey = authKey;
        this.deviceName = deviceName;
    }

    public void markSuccessful() {
        resultOk = true;
    }

    protected void goToStep(SetupStep step) {
        // The first step shows 1 and the last step reaches values().length, the value returned by
        // getMaxProgress.
        setProgressValue(step.ordinal() + 1);
    }

    @Override
    public int getDeviceId() {
        // Always 0, as in the other wizard activities.
        return 0;
    }

    @Override
    public void loadDevice() {
    }

    @Override
    public void onBackPressed() {
        dispatchResult(StepResult.BACK);
    }
}
