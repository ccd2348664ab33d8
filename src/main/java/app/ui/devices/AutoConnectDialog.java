/*
 * Lets the user pick the one device that should auto-connect. configureDialog fills a radio group
 * with one button per stored device, sorted by label. Each button is tagged with its device id,
 * and the button of the device that currently auto-connects is checked. On OK, one persistence
 * update sets the flag on the chosen device, clears it on every other device, then sends a change
 * notification for each device. Cancel leaves everything unchanged.
 */
package app.ui.devices;

import app.core.DeviceLabelComparator;
import app.ui.base.BaseDialogFragment;
import res.R;

import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;

import de.eq3.ble.key.android.data.cache.Notifier;
import de.eq3.ble.key.android.data.cache.PersistenceProvider;
import de.eq3.ble.key.android.data.cache.PersistenceUpdateCommand;
import de.eq3.ble.key.android.data.model.Container;
import de.eq3.ble.key.android.data.model.Origin;
import de.eq3.ble.key.android.data.model.keyble.Device;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class AutoConnectDialog extends BaseDialogFragment
{
    /**
     * The provider must be set before the dialog is built, because configureDialog reads it. A
     * dialog the system made again takes its activity as the provider.
     */
    public static AutoConnectDialog create(PersistenceProvider persistenceProvider)
    {
        AutoConnectDialog dialog = new AutoConnectDialog();

        dialog.setPersistenceProvider(persistenceProvider);

        return dialog;
    }

    private PersistenceProvider persistenceProvider;
    private RadioGroup deviceGroup;

    @Override
    protected void configureDialog(AlertDialog.Builder builder)
    {
        View view = inflateView(R.layout.auto_connect_dialog);
        deviceGroup = (RadioGroup)view.findViewById(R.id.auto_connect_group);

        builder.setView(view);
        builder.setCancelable(true);
        builder.setTitle(R.string.auto_connect_title);

        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // When no button is checked the id is negative, so OK without a choice writes
                // nothing.
                int id = deviceGroup.getCheckedRadioButtonId();

                if (id > 0)
                {
                    AppCompatRadioButton button = (AppCompatRadioButton)deviceGroup.findViewById(id);
                    // The tag set when the buttons were built carries the device id.
                    final String deviceId = button.getTag().toString();

                    // Only the selected device keeps auto-connect enabled.
                    persistenceProvider.getPersistence().update(new PersistenceUpdateCommand()
                    {
                        @Override
                        public void update(Container container)
                        {
                            for (Device device : container.getDevices().values())
                            {
                                // Example: with devices A, B and C and B chosen, B gets true and A
                                // and C get false, whatever they had before.
                                device.setAutoConnect(device.getId().equals(deviceId));
                            }
                        }

                        @Override
                        public void sendNotifications(Notifier notifier)
                        {
                            // every device's flag was set, so the one that lost it is reported too
                            for (Device device : persistenceProvider.getPersistence().getDevices())
                            {
                                notifier.notifyDeviceChanged(device.getId(), Origin.SELF);
                            }
                        }
                    });
                }
            }
        });

        // Fallback for a dialog recreated without the factory, where the activity must implement
        // PersistenceProvider or the cast fails. The click handler above reads the field only when
        // clicked, so it sees this value.
        if (persistenceProvider == null)
        {
            setPersistenceProvider((PersistenceProvider) getActivity());
        }
        Set<Device> devices = persistenceProvider.getPersistence().getDevices();

        // The set has no order, so it is copied into a list that can be sorted by label.
        List<Device> sorted = new LinkedList<Device>(devices);

        Collections.sort(sorted, new DeviceLabelComparator());

        int autoConnectIndex = -1;
        int index = -1;

        // index counts the buttons added, so it equals each button's child index as long as the
        // group starts empty. If several devices auto-connect, the last one in label order is
        // checked.
        for (Device device : sorted)
        {
            AppCompatRadioButton button = (AppCompatRadioButton)inflateView(R.layout.radio_button);
            button.setText(device.getLabel());
            button.setTag(device.getId());

            index++;

            if (device.isAutoConnect())
            {
                autoConnectIndex = index;
            }

            deviceGroup.addView(button);
        }

        // The bounds check guards the child lookup. A value of -1 means no device had
        // auto-connect, so nothing is checked.
        if (autoConnectIndex >= 0 && autoConnectIndex < deviceGroup.getChildCount())
        {
            ((RadioButton)deviceGroup.getChildAt(autoConnectIndex)).setChecked(true);
        }
    }

    public void setPersistenceProvider(PersistenceProvider persistenceProvider)
    {
        this.persistenceProvider = persistenceProvider;
    }
}
