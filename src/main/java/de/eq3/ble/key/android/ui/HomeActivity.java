/*
 * Main screen that lists the stored locks by label, keeps one of them chosen, connects to it and
 * sends it lock, unlock and open. A device monitor calls showDevices on every stored change, and
 * showDevices rebuilds the list, status line and button states from persistence each time. The
 * chosen lock is tracked by id in chosenId, which choose, showDevices, the commands and the
 * options menu all read. A change of choice starts a connect when permissions are granted. Until
 * the licence version is accepted, the screen only hands over to the licence screen.
 */
package de.eq3.ble.key.android.ui;

import res.R;

import app.core.DeviceLabelComparator;
import app.core.RootDetector;
import app.ui.base.BaseBluetoothActivity;
import app.ui.base.MessageDialogFragment;
import app.ui.devices.AutoConnectDialog;
import app.ui.devices.DeviceAdapter;

import ble.command.CommandMode;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.eq3.ble.key.android.BluetoothLowEnergyApplication;
import de.eq3.ble.key.android.data.model.Origin;
import de.eq3.ble.key.android.data.model.keyble.Device;
import de.eq3.ble.key.android.data.monitor.DeviceMonitor;
import de.eq3.ble.key.android.ui.info.EulaActivity;
import de.eq3.ble.key.android.ui.info.InfoHelpActivity;
import de.eq3.ble.key.android.ui.settings.SettingsActivity;
import de.eq3.ble.key.android.ui.wizard.setup.SetupWizardActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The main screen: the stored locks, and for the chosen one its lock status with lock, unlock and
 * open. Until the current licence version is accepted, the licence opens instead.
 */
public class HomeActivity extends BaseBluetoothActivity
{
    /**
     * The licence version the user has to accept before the app opens.
     */
    public static final String EULA_VERSION = "1";

    /**
     * Request code that tells onActivityResult the result came from the setup wizard.
     */
    private static final int REQUEST_SETUP = 10;

    private DeviceAdapter adapter;
    private ListView deviceList;
    private TextView statusText;
    private Button lockButton;
    private Button unlockButton;
    private Button openButton;
    /**
     * Sorted copy of the stored locks, in the same order as the adapter's rows, so a list position
     * indexes it directly; replaced on every refresh.
     */
    private List<Device> devices = new ArrayList<>();
    /**
     * Id of the chosen lock, or null when no lock is stored; connect and the lock commands go to
     * this id.
     */
    private String chosenId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The licence check comes before any view is set up; finish and return keep the rest of
        // onCreate from running while the licence is unaccepted.
        if (!((BluetoothLowEnergyApplication) getApp()).getPreferences().isEulaAccepted(EULA_VERSION))
        {
            startActivity(EulaActivity.createIntent(this, EULA_VERSION, true));
            finish();
            return;
        }
        setContentView(R.layout.activity_home);
        deviceList = findViewById(R.id.device_list);
        statusText = findViewById(R.id.lock_status);
        lockButton = findViewById(R.id.lock_button);
        unlockButton = findViewById(R.id.unlock_button);
        openButton = findViewById(R.id.open_button);
        adapter = new DeviceAdapter(this, null);
        deviceList.setAdapter(adapter);
        // Positions index devices, the same list showDevices hands to the adapter, so the clicked
        // row and the list entry match.
        deviceList.setOnItemClickListener((parent, view, position, id) -> choose(devices.get(position)));
        lockButton.setOnClickListener(view -> sendCommand(CommandMode.LOCK));
        unlockButton.setOnClickListener(view -> sendCommand(CommandMode.UNLOCK));
        openButton.setOnClickListener(view -> sendCommand(CommandMode.OPEN));

        // a monitor without an id hears every device change
        getLoaderManager().initLoader(0, null, new DeviceMonitor<Device>(this, null)
        {
            @Override
            public void onLoad(Device device, Origin origin)
            {
                // Both callbacks rebuild the whole screen from persistence, whatever changed.
                showDevices();
            }

            @Override
            public void onNotFoundOrDeleted(Origin origin)
            {
                showDevices();
            }
        });

        // The root warning appears only on a rooted device and only until the user confirms it
        // once; the negative button stores nothing, so the warning returns on the next start.
        if (!((BluetoothLowEnergyApplication) getApp()).getPreferences().isRootDetectDialogDismissed() && RootDetector.isDeviceRooted(this))
        {
            MessageDialogFragment.newInstanceWithListener(getString(R.string.root_title), getString(R.string.root_message),
                    new MessageDialogFragment.ButtonListener()
                    {
                        @Override
                        public void onPositiveClick()
                        {
                            ((BluetoothLowEnergyApplication) getApp()).getPreferences().setRootDetectDialogDismissed();
                        }

                        @Override
                        public void onNegativeClick()
                        {
                        }
                    }).show(getSupportFragmentManager(), null);
        }
    }

    @Override
    public void onBluetoothReady()
    {
        // Also called directly from choose and showDevices when permissions are granted; with
        // nothing chosen there is nothing to connect to.
        if (chosenId != null)
        {
            ((BluetoothLowEnergyApplication) getApp()).getConnectionManager().connect(chosenId);
        }
    }

    private void choose(Device device)
    {
        chosenId = device.getId();
        // Without permissions only the id is stored and no connect is started here.
        if (isPermissionsGranted())
        {
            onBluetoothReady();
        }
        showDevices();
    }

    private void sendCommand(CommandMode mode)
    {
        ((BluetoothLowEnergyApplication) getApp()).getConnectionManager().sendCommand(chosenId, mode);
    }

    /**
     * Lists the stored locks by label and shows the chosen one: the one picked last, else the
     * auto-connect one, else the first.
     */
    private void showDevices()
    {
        // Sorting a fresh copy leaves the list persistence returned untouched.
        devices = new ArrayList<>(getPersistence().getDevices());
        Collections.sort(devices, new DeviceLabelComparator());
        adapter.setItems(devices);
        Device chosen = null;
        for (Device device : devices)
        {
            // An id match overrides any earlier pick, while an auto-connect lock is taken only
            // while nothing is picked yet. As a result, the first auto-connect lock in label order
            // is the fallback. Example: with A (auto-connect) before B (chosen id), the loop picks
            // A, then B replaces it.
            if (device.getId().equals(chosenId) || (chosen == null && device.isAutoConnect()))
            {
                chosen = device;
            }
        }
        // Neither a lock with the chosen id nor an auto-connect lock is present, so the first lock
        // by label is chosen.
        if (chosen == null && !devices.isEmpty())
        {
            chosen = devices.get(0);
        }
        if (chosen == null)
        {
            // An empty list clears the choice, so the settings menu item is passed on to the base
            // class.
            chosenId = null;
            statusText.setText(R.string.no_lock);
        }
        else
        {
            // Connect only when the choice really changed, as on the first load or after the
            // chosen lock vanished; a plain refresh of the same lock does not reconnect.
            if (!chosen.getId().equals(chosenId))
            {
                chosenId = chosen.getId();
                if (isPermissionsGranted())
                {
                    onBluetoothReady();
                }
            }
            deviceList.setItemChecked(devices.indexOf(chosen), true);
            if (chosen.isConnected())
            {
                // A missing status uses entry 0. Otherwise the status's ordinal indexes the
                // lock_states array, so the array has to follow the enum's order.
                int state = chosen.getLockStatus() == null ? 0 : chosen.getLockStatus().ordinal();
                statusText.setText(getString(R.string.lock_state, chosen.getLabel(),
                        getResources().getStringArray(R.array.lock_states)[state]));
            }
            else
            {
                statusText.setText(getString(R.string.not_connected, chosen.getLabel()));
            }
        }
        // All three buttons share one rule: a chosen, connected lock that reports itself
        // controllable. With no lock they are all disabled.
        boolean controllable = chosen != null && chosen.isConnected() && chosen.isControllable();
        lockButton.setEnabled(controllable);
        unlockButton.setEnabled(controllable);
        openButton.setEnabled(controllable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // the new lock is shown and chosen
        if (requestCode == REQUEST_SETUP && resultCode == RESULT_OK)
        {
            // The wizard returns the new lock's id under this key; choose makes it the chosen lock
            // and connects if permissions allow.
            choose(getPersistence().getDevice(data.getStringExtra("ACTIVITY_RESULT_SETUP_WIZARD_NEW_DEVICE_DATA_STRING_ID")));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.menu_add_lock)
        {
            startActivityForResult(SetupWizardActivity.createIntent(this), REQUEST_SETUP);
        }
        else if (id == R.id.menu_settings && chosenId != null)
        {
            // Settings opens only with a lock chosen. Without one, the item falls through to the
            // final else and the base class.
            startActivity(SettingsActivity.createIntent(this, chosenId));
        }
        else if (id == R.id.menu_info)
        {
            startActivity(InfoHelpActivity.createIntent(this));
        }
        else if (id == R.id.menu_licence)
        {
            // Opened from the menu with false, unlike the startup check in onCreate, which passes
            // true.
            startActivity(EulaActivity.createIntent(this, EULA_VERSION, false));
        }
        else if (id == R.id.menu_auto_connect)
        {
            AutoConnectDialog.create(this).show(getSupportFragmentManager(), null);
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
