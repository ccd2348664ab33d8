/*
 * Sends the collected mount options to the lock and waits for the device to report the same
 * options back. A device monitor on loader 4712 handles each update in one of three ways. It
 * reconnects a disconnected device, or sends a MountOptionsSet command once per connection. Once
 * the reported options equal the activity's, it enables the OK button and shows the completion
 * title.
 */
package mount.wizard.steps;

import res.R;

import ble.command.MountOptionsSet;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import de.eq3.ble.key.android.BluetoothLowEnergyApplication;
import de.eq3.ble.key.android.data.model.Origin;
import de.eq3.ble.key.android.data.model.keyble.Device;
import de.eq3.ble.key.android.data.monitor.DeviceMonitor;
import de.eq3.ble.key.android.ui.wizard.mount.MountingWizardActivity;

import androidx.core.content.res.ResourcesCompat;

import wizard.BackableStepFragment;

public class TransmitDataStep extends BackableStepFragment {
    @Override
    protected Drawable getIcon() {
        return ResourcesCompat.getDrawable(getResources(), R.drawable.mount_transmit_data, null);
    }

    @Override
    protected int getTitleArrayResId() {
        return R.array.mount_wizard_titles;
    }

    @Override
    protected int getSelectedIndex() {
        // Index 6 is the last step's entry in the shared title array.
        return 6;
    }

    @Override
    public void onViewCreated(View _view, Bundle _savedInstanceState) {
        super.onViewCreated(_view, _savedInstanceState);

        // The OK button gets a transmit label and stays disabled until the device's options match.
        final Button nextButton = (Button) _view.findViewById(R.id.okButton);
        nextButton.setText(R.string.transmit_data_button);
        nextButton.setEnabled(false);

        final MountingWizardActivity activity = (MountingWizardActivity) getWizardActivity();

        getLoaderManager().initLoader(4712, null, new DeviceMonitor<Device>(getWizardActivity(), activity.getDeviceAddress()) {
            // Starts true so that the first connected update sends the command; each disconnect
            // sets it true again.
            boolean commandPending = true;

            @Override
            public void onLoad(Device _value, Origin _origin) {
                this.handleDevice(_value, _origin);
            }

            // Reconnects while disconnected and sends the mount options once per connection
            public void handleDevice(Device _device, Origin _origin) {
                final MountingWizardActivity mountingActivity = (MountingWizardActivity) getWizardActivity();

                // Example: a disconnected update starts a connect and re-arms the flag. The next
                // connected but mismatched update sends the command and clears the flag, and
                // further mismatched updates send nothing. A matching update enables OK.
                if (mountingActivity.getMountOptions().equals(_device.getMountOptions())) {
                    nextButton.setEnabled(true);

                    final CharSequence[] titles = TransmitDataStep.this.getResources().getTextArray(R.array.mount_wizard_titles);

                    CharSequence text = "";
                    // Index 7 follows the step titles 0 to 6 and is shown only on success; a
                    // shorter array leaves the title empty.
                    if (7 < titles.length) {
                        text = titles[7];
                    }

                    titleView.setText(text);
                }
                else if (!_device.isConnected()) {
                    ((BluetoothLowEnergyApplication) mountingActivity.getApp()).getConnectionManager().connect(_device.getId());
                    commandPending = true;
                }
                else {
                    if (commandPending) {
                        commandPending = false;
                        MountOptionsSet command = new MountOptionsSet(mountingActivity.getMountOptions());
                        ((BluetoothLowEnergyApplication) mountingActivity.getApp()).getConnectionManager().sendCommand(mountingActivity.getDeviceAddress(), command);
                    }
                }
            }
        });
    }
}
