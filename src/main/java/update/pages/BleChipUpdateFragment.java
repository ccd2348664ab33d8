package update.pages;

import res.R;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import wizard.StepResult;
import wizard.WizardFragment;

import de.eq3.ble.key.android.data.model.Origin;
import de.eq3.ble.key.android.data.model.keyble.Device;
import de.eq3.ble.key.android.data.model.keyble.ErrorCode;
import de.eq3.ble.key.android.data.model.keyble.FirmwareUpdateState;
import de.eq3.ble.key.android.BluetoothLowEnergyApplication;
import de.eq3.ble.key.android.data.monitor.DeviceMonitor;
import de.eq3.ble.key.android.ui.wizard.update.UpdateWizardActivity;
import de.eq3.ble.key.android.view.BouncyRelativeLayout;

import androidx.core.content.res.ResourcesCompat;

/**
 * Shows the BLE chip firmware update. Its only own action is the disconnect; after that it just
 * reacts to the state the device reports.
 */
public class BleChipUpdateFragment extends WizardFragment
{
    /** Displays firmware Icon. */
    ImageView icon;

    /** Title text view. */
    TextView title;

    /** Progress bar that moves while updating. */
    ProgressBar progressBar;

    /** Layout that reports how far it has bounced. */
    BouncyRelativeLayout bouncyLayout;

    /** Whether Firmware transfer has been started. */
    private boolean updateStarted = false;

    /** Whether the device is expected to reconnect after the update. */
    private boolean awaitingReconnect = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflateLayout(R.layout.update_progress, inflater, container);

        icon = root.findViewById(R.id.progress_icon);
        title = root.findViewById(R.id.progress_title);
        progressBar = root.findViewById(R.id.progress_bar);
        bouncyLayout = root.findViewById(R.id.progress_layout);

        String[] stepList = getResources().getStringArray(R.array.update_steps);
        // set the title
        if (stepList.length > 3)
        {
            title.setText(stepList[3]);
        }

        // set the icon
        icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                R.drawable.update_icon,
                null));

        bouncyLayout.setOnBounceChangeListener(this::onBounce);

        progressBar.setProgress(0);
        // Running the stored device through onDeviceUpdate first means an already connected device
        // triggers the disconnect before the monitor starts.
        Device device = ((UpdateWizardActivity) getWizardActivity()).getPersistence()
                .getDevice(((UpdateWizardActivity) getWizardActivity()).getDeviceAddress());
        // Initialize updateStarted and awaitingReconnect flags from the current device state
        onDeviceUpdate(device);
        getLoaderManager().initLoader(0,
                null,
                new DeviceMonitor<Device>(getWizardActivity(), ((UpdateWizardActivity) getWizardActivity()).getDeviceAddress())
                {
                    @Override
                    public void onLoad(Device object,
                            Origin origin)
                    {
                        handleDevice(object,
                                origin);

                    }

                    public void handleDevice(Device device,
                            Origin origin)
                    {
                        onDeviceUpdate(device);
                    }
                });

        return root;
    }

    /**
     * Navigate on Device Update events such as progress percentage while updating, reconnect success/failure.
     * 
     * @param device
     *            Device that is updating.
     */
    private void onDeviceUpdate(Device device)
    {
        // Runs once, on the first physical connection. Setting updateStarted before disconnecting
        // keeps later reports out of this branch.
        if (!updateStarted && device.isPhysicalConnected())
        {
            updateStarted = true;
            // Disconnect from the device
            ((UpdateWizardActivity) getWizardActivity()).disconnectDevice();
        }
        else if (updateStarted && device.getFirmwareUpdateState() == FirmwareUpdateState.BLE_CHIP_UPDATE_IN_PROGRESS)
        {
            // Update progress for firmware update.
            progressBar.setProgress((int) device.getFirmwareUpdateProgress());
        }
        else if (updateStarted && device.getFirmwareUpdateState() == FirmwareUpdateState.UNKNOWN)
        {
            // Firmware BLE Chip update was done. (or error if error code set)
            if (device.getErrorCode() == ErrorCode.BLE_CHIP_UPGRADE_ERROR)
            {
                // If BLE chip error, skip to the end.
                ((UpdateWizardActivity) getWizardActivity()).setErrorCode(device.getErrorCode());
                // From UPDATE_BLE_CHIP this result leads straight to UPDATE_DONE.
                postStep(StepResult.SKIP_OPTIONAL_PATH);
            }
            else
            {
                // If no error, must reconnect before continue.
                awaitingReconnect = true;
            }
        }
        else if (updateStarted && !awaitingReconnect)
        {
            // Once the lock is connected again after the disconnect, the chip upgrade starts on
            // the new link. Until then the link is asked for.
            if (device.isPhysicalConnected())
            {
                ((BluetoothLowEnergyApplication) getWizardActivity().getApp()).getConnectionManager()
                        .startFirmwareUpdate(((UpdateWizardActivity) getWizardActivity()).getDeviceAddress());
            }
            else
            {
                ((UpdateWizardActivity) getWizardActivity()).loadDevice();
            }
        }
        else if (awaitingReconnect && device.isPhysicalConnected())
        {
            // BLE Chip update was successful. Go to 'Update DONE' screen if the application update is not supported,
            // otherwise continue to app update.
            if (!((UpdateWizardActivity) getWizardActivity()).isApplicationUpdateSupported()
                    && (((UpdateWizardActivity) getWizardActivity()).isApplicationUpdateSupported()
                            || ((UpdateWizardActivity) getWizardActivity()).isBleChipUpdateSupported()))
            {
                postStep(StepResult.SKIP_OPTIONAL_PATH);
            }
            else
            {
                postStep(StepResult.CONTINUE);
            }
        }
    }

    /**
     * Post a goToStep.
     *
     * @param result
     *            The result of this step that indicates which transition to invoke.
     */
    private void postStep(StepResult result)
    {
        // new Handler() posts to the calling thread's looper. Dispatch is therefore deferred until
        // the current onCreateView or loader callback has returned.
        new Handler().post(() -> goToStep(result));
    }

    /**
     * Go to the specified step.
     *
     * @param result
     *            The result of this step that indicates which transition to invoke.
     */
    private void goToStep(StepResult result)
    {
        // The fragment may have been detached by the time the posted call runs.
        if (getWizardActivity() != null)
        {
            ((UpdateWizardActivity) getWizardActivity()).dispatchResult(result);
        }
    }

    /**
     * Moves the views by the amount the layout has bounced.
     * 
     * @param translateYAmount
     *            How much the layout has bounced.
     */
    private void onBounce(int translateYAmount)
    {
        // The icon and progress bar move opposite to the title. For example, a bounce of 10 gives
        // them -10 and the title +10.
        this.icon.setTranslationY(-translateYAmount);
        this.title.setTranslationY(translateYAmount);
        this.progressBar.setTranslationY(-translateYAmount);
    }
}
