/*
 * Runs the pairing step: each resume starts pairing with the address, key and label held by the
 * setup activity, arms a 30 second timeout and watches the device through loader 0. Connection
 * marks the setup successful and continues. Too many users, a third wrong-key report or the
 * timeout remove the device and show a restart-or-exit dialog. Results and dialogs are queued
 * through uiHandler on the main looper, and each ending path calls cancelTimeout so the timeout
 * cannot fire afterwards.
 */
package wizard.steps;

import res.R;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.base.MessageDialogFragment;

import androidx.core.content.res.ResourcesCompat;
import wizard.StepResult;
import wizard.WizardFragment;

import de.eq3.ble.key.android.BluetoothLowEnergyApplication;
import de.eq3.ble.key.android.data.model.Origin;
import de.eq3.ble.key.android.data.model.keyble.Device;
import de.eq3.ble.key.android.data.model.keyble.ErrorCode;
import de.eq3.ble.key.android.data.monitor.DeviceMonitor;
import de.eq3.ble.key.android.ui.wizard.setup.SetupWizardActivity;
import de.eq3.ble.key.android.view.BouncyRelativeLayout;

public class PairingProgressFragment extends WizardFragment
{
    BouncyRelativeLayout bouncyLayout;
    TextView message;
    ProgressBar progress;
    ImageView icon;

    /**
     * Counts wrong-key reports for this fragment instance and is never reset, so the count carries
     * over when the fragment resumes again.
     */
    private int wrongKeyAttempts = 0;

    /**
     * timeoutHandler and timeoutRunnable are set together in onResume and cleared together by
     * cancelTimeout, so both being non-null means a timeout is still pending.
     */
    private Runnable timeoutRunnable;
    private Handler uiHandler;
    private Handler timeoutHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflateLayout(R.layout.fragment_pairing_progress, inflater, container);

        icon = view.findViewById(R.id.wizardIcon);
        message = view.findViewById(R.id.wizardTitle);
        progress = view.findViewById(R.id.step_progress);
        bouncyLayout = view.findViewById(R.id.bouncyLayout);

        String[] titleStrings = getResources().getStringArray(R.array.setup_titles);
        if (titleStrings.length > 4) {
            message.setText(titleStrings[4]);
        }

        icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pairing_step_icon, null));

        bouncyLayout.setOnBounceChangeListener(y -> applyBounce(y));

        // Bound to the activity's main looper, so work posted by postResult, postErrorDialog or
        // handleMaxUsers runs on the main thread whichever thread posts it. onCreateView must
        // therefore have run before any of them.
        uiHandler = new Handler(((SetupWizardActivity) getWizardActivity()).getMainLooper());

        return view;
    }

    /**
     * Package-visible for the dialog callback classes. The dispatch is queued rather than run in
     * the caller, and navigateTo skips it if the fragment has lost its activity by then.
     */
    final void postResult(StepResult result)
    {
        uiHandler.post(() -> navigateTo(result));
    }

    private void navigateTo(StepResult result)
    {
        if (getWizardActivity() != null) {
            ((SetupWizardActivity) getWizardActivity()).dispatchResult(result);
        }
    }

    /**
     * For y of 8, the icon moves up 8 pixels while the message and the progress bar move down 8.
     */
    private void applyBounce(int y)
    {
        icon.setTranslationY(-y);
        message.setTranslationY(y);
        progress.setTranslationY(y);
    }

    /**
     * Runs 30 seconds after onResume unless cancelled. It drops the device from the connection
     * manager, deletes its stored record by address, then posts the failure dialog.
     */
    private void onTimeout()
    {
        if (getWizardActivity() != null) {
            String address = ((SetupWizardActivity) getWizardActivity()).getFormattedAddress();
            ((BluetoothLowEnergyApplication) ((SetupWizardActivity) getWizardActivity()).getApp())
                    .getConnectionManager().removeDevice(((SetupWizardActivity) getWizardActivity()).getFormattedAddress());
            ((SetupWizardActivity) getWizardActivity()).getPersistence().deleteDevice(address, Origin.SELF);
        }

        // With no activity the name is null, and showErrorDialog turns it into an empty string.
        String deviceName = getWizardActivity() != null
                ? ((SetupWizardActivity) getWizardActivity()).getDeviceName()
                : null;
        postErrorDialog(deviceName);
    }

    @Override
    public void onPause()
    {
        // Cancelling here keeps the timeout from firing while the step is paused. onResume arms a
        // fresh one on a new no-argument Handler, which binds to the main thread's looper.
        cancelTimeout();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        timeoutHandler = new Handler();
        timeoutRunnable = () -> onTimeout();
        timeoutHandler.postDelayed(timeoutRunnable, 30000);

        // Pairing is requested again on every resume, using the address, key bytes and label the
        // activity holds.
        ErrorCode errorCode = ((BluetoothLowEnergyApplication) ((SetupWizardActivity) getWizardActivity()).getApp()).getConnectionManager().pairDevice(
                ((SetupWizardActivity) getWizardActivity()).getFormattedAddress(),
                ((SetupWizardActivity) getWizardActivity()).getKeyBytes(),
                ((SetupWizardActivity) getWizardActivity()).getDeviceLabel());

        // In this branch no device monitor loader is started, and the timeout is not needed.
        if (errorCode == ErrorCode.ALREADY_PAIRED)
        {
            cancelTimeout();
            MessageDialogFragment dialog =
                    MessageDialogFragment.newInstanceWithButtonIds(
                            getString(R.string.pairing_error_title),
                            getString(R.string.already_paired_message),
                            R.string.restart,
                            R.string.exit,
                            new MessageDialogFragment.ButtonListener() {
                                @Override
                                public void onPositiveClick() {
                                    postResult(StepResult.ERROR_RESTART);
                                }

                                @Override
                                public void onNegativeClick() {
                                    postResult(StepResult.EXIT);
                                }
                            });
            dialog.show(((SetupWizardActivity) getWizardActivity()).getSupportFragmentManager(), null);
        } else {
            // Loader id 0 must match the destroyLoader(0) calls in showPairingFailed and
            // showErrorDialog. The first loaded value and later updates both go through
            // onDeviceUpdate.
            getLoaderManager().initLoader(0, null, new DeviceMonitor<Device>(getWizardActivity(),
                    ((SetupWizardActivity) getWizardActivity()).getFormattedAddress())
            {
                private void proceedIfConnected()
                {
                    if (getWizardActivity() != null) {
                        ((SetupWizardActivity) getWizardActivity()).markSuccessful();
                        ((SetupWizardActivity) getWizardActivity()).dispatchResult(StepResult.CONTINUE);
                    }
                }

                public void onDeviceUpdate(Device device, Origin origin)
                {
                    // cancelTimeout runs first so the pending timeout cannot still report failure.
                    // Proceeding is then posted to the looper of the thread delivering the update
                    // instead of running inside this callback.
                    if (device.isConnected()) {
                        cancelTimeout();

                        new Handler().post(() -> proceedIfConnected());
                    }

                    if (device.getErrorCode() == ErrorCode.MAXIMUM_USER_REACHED) {
                        // Clearing the code on the device object means a later delivery of that
                        // same object is not handled as a new report.
                        device.setErrorCode(ErrorCode.NO_ERROR);
                        if (getWizardActivity() != null) {
                            ((BluetoothLowEnergyApplication) ((SetupWizardActivity) getWizardActivity()).getApp())
                                    .getConnectionManager().removeDevice(((SetupWizardActivity) getWizardActivity()).getFormattedAddress());
                            ((SetupWizardActivity) getWizardActivity()).getPersistence()
                                    .deleteDevice(device.getId(), Origin.SELF);
                        }
                        handleMaxUsers();
                    } else if (device.getErrorCode() == ErrorCode.WRONG_CARD_KEY_OR_PAIRING_NOT_ENABLED) {
                        // Example: the first and second wrong-key reports only raise the count.
                        // The third reaches 3, removes the device and posts the failure dialog,
                        // and because the test is >= 3, any further report repeats that.
                        wrongKeyAttempts++;
                        device.setErrorCode(ErrorCode.NO_ERROR);
                        if (wrongKeyAttempts >= 3) {
                            if (getWizardActivity() != null) {
                                ((BluetoothLowEnergyApplication) ((SetupWizardActivity) getWizardActivity()).getApp())
                                        .getConnectionManager().removeDevice(((SetupWizardActivity) getWizardActivity()).getFormattedAddress());
                                ((SetupWizardActivity) getWizardActivity()).getPersistence()
                                        .deleteDevice(device.getId(), Origin.SELF);
                            }
                            String deviceName = getWizardActivity() != null
                                    ? ((SetupWizardActivity) getWizardActivity()).getDeviceName()
                                    : null;
                            postErrorDialog(deviceName);
                        }
                    }
                }

                @Override
                public void onLoad(Device value, Origin origin)
                {
                    onDeviceUpdate(value, origin);
                }
            });
        }
    }

    /**
     * Stops the timeout at once but defers the dialog to the main looper, since this runs from the
     * monitor callback.
     */
    private void handleMaxUsers()
    {
        cancelTimeout();
        uiHandler.post(() -> showPairingFailed());
    }

    private void showPairingFailed()
    {
        // Destroying loader 0 stops the monitor from delivering more updates while the dialog is
        // shown.
        getLoaderManager().destroyLoader(0);
        MessageDialogFragment dialog =
                MessageDialogFragment.newInstanceWithButtonIds(
                        getString(R.string.pairing_error_title),
                        getString(R.string.maximum_users_message),
                        R.string.restart,
                        R.string.exit,
                        new RetryDialogCallback(this));
        dialog.show(((SetupWizardActivity) getWizardActivity()).getSupportFragmentManager(), null);
    }

    private void showErrorDialog(String deviceName)
    {
        getLoaderManager().destroyLoader(0);
        // A null name becomes empty text in the pairing_failed_message format, and the dialog has
        // no title. Retry is the positive button, so through ExitDialogCallback it yields
        // ERROR_RESTART, and cancel yields EXIT.
        String name = deviceName != null ? deviceName : "";
        MessageDialogFragment dialog =
                MessageDialogFragment.newInstanceWithButtonIds(
                        null,
                        getString(R.string.pairing_failed_message, name),
                        R.string.retry,
                        R.string.cancel,
                        new ExitDialogCallback(this));
        dialog.show(((SetupWizardActivity) getWizardActivity()).getSupportFragmentManager(), null);
    }

    private void postErrorDialog(String deviceName)
    {
        // On the wrong-key path the timeout is still pending and is cancelled here. When called
        // from onTimeout, the timeout has already run, so this only clears the fields.
        cancelTimeout();
        uiHandler.post(() -> showErrorDialog(deviceName));
    }

    private void cancelTimeout()
    {
        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
            timeoutHandler = null;
        }
    }
}
