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
import de.eq3.ble.key.android.data.monitor.DeviceMonitor;
import de.eq3.ble.key.android.ui.wizard.update.UpdateWizardActivity;
import de.eq3.ble.key.android.view.BouncyRelativeLayout;

import androidx.core.content.res.ResourcesCompat;

/**
 * Shows the application firmware transfer. It moves through the wizard only by reacting to device
 * state reported by the persisted device and the DeviceMonitor.
 */
public class ApplicationUpdateFragment extends WizardFragment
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
        if (stepList.length > 4)
        {
            title.setText(stepList[4]);
        }

        // set the icon
        icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                R.drawable.update_icon,
                null));

        bouncyLayout.setOnBounceChangeListener(this::onBounce);

        progressBar.setProgress(0);
        // Feeding the stored device through onDeviceUpdate first means a transfer already in
        // progress or failed is handled before the monitor delivers its first load.
        Device device = ((UpdateWizardActivity) getWizardActivity()).getPersistence()
                .getDevice(((UpdateWizardActivity) getWizardActivity()).getDeviceAddress());
        // Initialize updateStarted and awaitingReconnect flags from the current device state
        onDeviceUpdate(device);
        // The monitor calls onDeviceUpdate for every device load, so the branches below run
        // repeatedly.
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
     * Navigate on Device Update events such as progress percentage while updating or reconnect success/failure.
     * 
     * @param device
     *            Device that is updating.
     */
    private void onDeviceUpdate(Device device)
    {
        // Only the first matching branch runs, so order matters. The two !updateStarted branches
        // run at most once. This one resumes after an earlier application error and does not call
        // startTransfer.
        if (!updateStarted && device.isPhysicalConnected()
                && device.getFirmwareUpdateState() == FirmwareUpdateState.APPLICATION_ERROR)
        {
            // Application error from an earlier attempt: set the update back to in progress.
            updateStarted = true;
            device.setFirmwareUpdateState(FirmwareUpdateState.APPLICATION_UPDATE_IN_PROGRESS);
        }
        else if (!updateStarted && device.isConnected())
        {
            updateStarted = true;
            device.setFirmwareUpdateState(FirmwareUpdateState.APPLICATION_UPDATE_IN_PROGRESS);
            ((UpdateWizardActivity) getWizardActivity()).startTransfer();
        }
        else if (updateStarted && device.isPhysicalConnected()
                && device.getFirmwareUpdateState() == FirmwareUpdateState.APPLICATION_UPDATE_IN_PROGRESS)
        {
            // Update progress for firmware update.
            progressBar.setProgress((int) device.getFirmwareUpdateProgress());

        }
        else if (updateStarted && device.getFirmwareUpdateState() == FirmwareUpdateState.UNKNOWN)
        {
            // Application update was done, wait for the reconnect.
            awaitingReconnect = true;
        }
        else if (awaitingReconnect && device.isConnected())
        {
            // Firmware update was successful. Proceed to 'Update DONE' screen.
            postStep(StepResult.CONTINUE);
        }
        else if ((awaitingReconnect || updateStarted) && device.getFirmwareUpdateState() == FirmwareUpdateState.APPLICATION_ERROR
                || updateStarted && !device.isPhysicalConnected()
                        && device.getFirmwareUpdateState() == FirmwareUpdateState.APPLICATION_UPDATE_IN_PROGRESS)
        {
            // Firmware update error. Proceed to 'Update DONE' screen.
            device.setFirmwareUpdateState(FirmwareUpdateState.APPLICATION_ERROR);
            ((UpdateWizardActivity) getWizardActivity()).setErrorCode(ErrorCode.APPLICATION_ERROR);
            postStep(StepResult.CONTINUE);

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
