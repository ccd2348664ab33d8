/*
 * Shows and edits the access rights of one user slot on a lock device, chosen by a device id and
 * user number from the intent or saved state. onCreate reads the stored device, renders it at
 * once, then starts a DeviceMonitor loader. Each loader update either sends a UserListRequest or
 * re-renders through updateUi. Each of the four rights radios sends a UserOptionsSet command for
 * this user, and the controls are re-checked from the device data on the next update. The
 * Bluetooth connection is opened from onBluetoothReady and again on each resume.
 */
package de.eq3.ble.key.android.ui.user;

import res.R;

import ble.command.UserListRequest;
import ble.command.UserOptionsSet;

import app.ui.base.BaseBluetoothActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import androidx.appcompat.app.ActionBar;

import de.eq3.ble.key.android.BluetoothLowEnergyApplication;
import de.eq3.ble.key.android.data.model.Origin;
import de.eq3.ble.key.android.data.model.keyble.Device;
import de.eq3.ble.key.android.data.model.keyble.UserInfo;
import de.eq3.ble.key.android.data.model.keyble.UserRightType;
import de.eq3.ble.key.android.data.monitor.DeviceMonitor;
import de.eq3.ble.key.android.ui.user.profile.UserProfileActivity;

public class UserDetailActivity extends BaseBluetoothActivity {

    /**
     * Builds the launch intent. The two extra keys are the same ones onCreate reads and
     * onSaveInstanceState writes, so a fresh start and a restore take the same path.
     */
    public static Intent createIntent(Context context, String deviceId, int userNumber) {
        Intent intent = new Intent(context, UserDetailActivity.class);
        intent.putExtra("EXTRA_DEVICE_ID", deviceId);
        intent.putExtra("EXTRA_USER_NUMBER", userNumber);
        return intent;
    }

    RadioButton masterRadio;
    RadioButton permanentRadio;
    RadioButton noRightsRadio;
    RadioButton timerRadio;
    Button profileButton;
    ProgressBar progressBar;
    /**
     * User number this app is paired as on the device, read from storage in onCreate, and -1 until
     * then. When it equals userNumber the rights radios stay disabled, so this screen can't change
     * the rights of its own entry.
     */
    private int deviceUserNumber = -1;
    private String deviceId;
    /**
     * Slot being shown. updateUi also uses it as the index into the device's 8-entry user list.
     */
    private int userNumber;

    /**
     * Set once a UserListRequest is sent and cleared when the device reports a disconnect, so at
     * most one request goes out per connection.
     */
    private boolean loadRequested = false;

    private void onMasterClicked(View view) {
        setMasterRights();
    }

    private void onPermanentClicked(View view) {
        setPermanentRights();
    }

    private void onNoRightsClicked(View view) {
        setNoRights();
    }

    private void onTimerClicked(View view) {
        setTimerRights();
    }

    private void onProfileClicked(View view) {
        openProfile();
    }

    /**
     * Re-renders from the device data. Only a full list of 8 entries fills the controls. Anything
     * else, including a null device or list, shows the spinner and disables every control, so no
     * command can be sent from partial data.
     */
    private void updateUi(Device device) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && device != null) {
            String label = device.getLabel();
            actionBar.setTitle(label == null ? "" : label);
        }

        // the user list is complete once all 8 entries are known
        if (device != null && device.getUserInfos() != null && device.getUserInfos().size() == 8) {

            // Here the list index equals the user number; for example, userNumber 3 reads the
            // fourth entry.
            UserInfo userInfo = device.getUserInfos().get(userNumber);
            if (actionBar != null) {
                actionBar.setSubtitle(userInfo.getUserName());
            }

            // Checks the radio matching the stored rights. The profile button is enabled only for
            // timer-dependent rights and disabled in the other three cases.
            switch (userInfo.getUserRightType()) {
                case NO_RIGHTS:
                    noRightsRadio.setChecked(true);
                    profileButton.setEnabled(false);
                    break;
                case TIMER_DEPENDENT_COMMAND_RIGHTS:
                    timerRadio.setChecked(true);
                    profileButton.setEnabled(true);
                    break;
                case PERMANENT_COMMAND_RIGHTS:
                    permanentRadio.setChecked(true);
                    profileButton.setEnabled(false);
                    break;
                case MASTER_RIGHTS:
                    masterRadio.setChecked(true);
                    profileButton.setEnabled(false);
                    break;
            }

            // For example, with deviceUserNumber 0 and userNumber 0 all four radios are disabled;
            // with userNumber 2 they are all enabled.
            noRightsRadio.setEnabled(deviceUserNumber != userNumber);
            timerRadio.setEnabled(deviceUserNumber != userNumber);
            permanentRadio.setEnabled(deviceUserNumber != userNumber);
            masterRadio.setEnabled(deviceUserNumber != userNumber);

            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);

            noRightsRadio.setEnabled(false);
            timerRadio.setEnabled(false);
            permanentRadio.setEnabled(false);
            masterRadio.setEnabled(false);
            profileButton.setEnabled(false);
        }
    }

    /**
     * Opens the connection to this device when Bluetooth becomes ready. The monitor below requests
     * the user list only after that connection is reported.
     */
    @Override
    public void onBluetoothReady() {
        ((BluetoothLowEnergyApplication) getApp()).getConnectionManager()
                .connect(deviceId);
    }

    /**
     * Opens the profile screen for the same device and slot. It can only be reached while
     * profileButton is enabled, which means timer-dependent rights.
     */
    public void openProfile() {
        startActivity(UserProfileActivity.createIntent(this, deviceId, userNumber));
    }

    /**
     * Each of the four setters sends one UserOptionsSet for userNumber with a single rights value
     * and touches no view itself.
     */
    public void setMasterRights(){
        ((BluetoothLowEnergyApplication) getApp()).getConnectionManager()
                .sendCommand(deviceId, new UserOptionsSet(userNumber, UserRightType.MASTER_RIGHTS));
    }

    public void setNoRights() {
        ((BluetoothLowEnergyApplication) getApp()).getConnectionManager()
                .sendCommand(deviceId, new UserOptionsSet(userNumber, UserRightType.NO_RIGHTS));
    }

    public void setPermanentRights() {
        ((BluetoothLowEnergyApplication) getApp()).getConnectionManager()
                .sendCommand(deviceId, new UserOptionsSet(userNumber, UserRightType.PERMANENT_COMMAND_RIGHTS));

    }

    public void setTimerRights() {
        ((BluetoothLowEnergyApplication) getApp()).getConnectionManager()
                .sendCommand(deviceId, new UserOptionsSet(userNumber, UserRightType.TIMER_DEPENDENT_COMMAND_RIGHTS));
    }

    /**
     * Views and listeners are bound before any data is read, because updateUi below touches every
     * radio, the button and the progress bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_detail);

        progressBar = (ProgressBar) findViewById(R.id.user_progress);
        masterRadio = (RadioButton) findViewById(R.id.rights_master);
        masterRadio.setOnClickListener(this::onMasterClicked);
        permanentRadio = (RadioButton) findViewById(R.id.rights_permanent);
        permanentRadio.setOnClickListener(this::onPermanentClicked);
        noRightsRadio = (RadioButton) findViewById(R.id.rights_none);
        noRightsRadio.setOnClickListener(this::onNoRightsClicked);
        timerRadio = (RadioButton) findViewById(R.id.rights_timer);
        timerRadio.setOnClickListener(this::onTimerClicked);
        profileButton = (Button) findViewById(R.id.profile_button);
        profileButton.setOnClickListener(this::onProfileClicked);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A saved state is preferred over the intent. Both use the same keys, so one block reads
        // either.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }

        if (savedInstanceState != null) {
            deviceId = savedInstanceState.getString("EXTRA_DEVICE_ID");
            userNumber = savedInstanceState.getInt("EXTRA_USER_NUMBER");

            // Without a device id nothing is loaded or monitored, and the screen keeps its layout
            // defaults.
            if (deviceId != null) {
                // Renders the stored copy at once, so the title and any cached 8-entry list appear
                // before the loader delivers.
                Device device = getPersistence().getDevice(deviceId);
                deviceUserNumber = device.getUserNumber();
                updateUi(device);

                // initLoader with id 0 reuses an existing loader of that id when the activity is
                // recreated, instead of creating a second monitor.
                getLoaderManager().initLoader(0, null, new DeviceMonitor<Device>(this, deviceId) {
                    public void onDeviceUpdate(Device device, Origin origin) {
                        // Trace: when connected with 5 known entries and no request yet, it sends
                        // UserListRequest and sets the flag. The next update with 5 entries only
                        // re-renders with the spinner. After a disconnect the flag clears, and the
                        // next connection asks again.
                        if (device.isConnected()) {
                            // request the user list once per connection until it is complete
                            if (device.getUserInfos().size() != 8 && !loadRequested) {
                                UserListRequest cmd = new UserListRequest();
                                ((BluetoothLowEnergyApplication) getApp()).getConnectionManager()
                                        .sendCommand(deviceId, cmd);
                                loadRequested = true;
                            } else {
                                updateUi(device);
                            }
                        } else {
                            loadRequested = false;
                        }
                        updateUi(device);
                    }

                    @Override
                    public void onLoad(Device o, Origin origin) {
                        // The first load is handled exactly like any later update.
                        onDeviceUpdate(o, origin);
                    }
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reconnects on each resume, but only while the base class's permissionsGranted flag is
        // set.
        if(permissionsGranted) {
            ((BluetoothLowEnergyApplication) getApp()).getConnectionManager()
                    .connect(deviceId);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written under the intent keys so onCreate restores both values by the same path as a
        // fresh start.
        outState.putString("EXTRA_DEVICE_ID", deviceId);
        outState.putInt("EXTRA_USER_NUMBER", userNumber);
        super.onSaveInstanceState(outState);
    }

}
