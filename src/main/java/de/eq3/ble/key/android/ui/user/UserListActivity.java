/*
 * Lists the active users of one lock device and lets the user open, rename or remove them.
 * onCreate reads the device id, builds a UserListAdapter and starts a DeviceMonitor loader. Each
 * update either sends a UserListRequest or passes the device to updateUi, which fills the adapter
 * only once all 8 entries are known. A long press stores the chosen user's number, name and row in
 * fields and starts an action mode. Its menu opens a remove or rename dialog, which sends
 * UserRemove or UserNameSet with that stored number after the action mode has already closed. A
 * warning bar shows while Bluetooth is off.
 */
package de.eq3.ble.key.android.ui.user;

import res.R;

import ble.command.UserListRequest;
import ble.command.UserNameSet;
import ble.command.UserRemove;

import app.ui.base.BaseBluetoothActivity;
import app.ui.base.InputDialogFragment;
import app.ui.base.MessageDialogFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.eq3.ble.key.android.BluetoothLowEnergyApplication;
import de.eq3.ble.key.android.data.model.Origin;
import de.eq3.ble.key.android.data.model.keyble.Device;
import de.eq3.ble.key.android.data.model.keyble.UserInfo;
import de.eq3.ble.key.android.data.monitor.DeviceMonitor;

import java.util.ArrayList;
import java.util.List;

public class UserListActivity extends BaseBluetoothActivity {

    /**
     * Only the device id is passed. onCreate closes the screen when it is absent.
     */
    public static Intent createIntent(Context context, String deviceId) {
        Intent intent = new Intent(context, UserListActivity.class);
        intent.putExtra("EXTRA_DEVICE_ID", deviceId);
        return intent;
    }

    RecyclerView recyclerView;
    ProgressBar progressBar;
    RelativeLayout warningLayout;
    Button addButton;
    private UserListAdapter adapter;

    private String deviceId;

    /**
     * Set once a UserListRequest is sent and cleared on a disconnect report, limiting requests to
     * one per connection.
     */
    private boolean loadRequested = false;

    /**
     * User number this app is paired as, read from storage. It picks the menu for a long-pressed
     * row and is handed to the adapter for highlighting.
     */
    private int ownUserNumber = -1;

    /**
     * Both the warning bar and the add button run reconnectDevice.
     */
    private void onWarningClicked(View view) {
        reconnectDevice();
    }

    private void onAddClicked(View view) {
        reconnectDevice();
    }

    /**
     * Row highlighted by a long press. It is kept so the highlight can be cleared when the action
     * mode ends, the remove dialog is cancelled or the user turns out deleted.
     */
    private View selectedView;

    /**
     * Does nothing when no row is held, since several paths clear selectedView first.
     */
    private void setSelectedState(boolean selected) {
        if (selectedView != null) {
            selectedView.setSelected(selected);
        }
    }

    /**
     * -1 marks no selection, and both dialog callbacks send nothing in that case, for example when
     * the chosen user was deleted while a dialog was open.
     */
    private int selectedUserNumber;
    private String selectedName;
    /**
     * Non-null while an action mode is active. onItemLongClick starts a new mode only when it is
     * null, so a second long press during a mode is ignored.
     */
    private ActionModeCallback actionModeCallback;
    private ActionMode actionMode;

    /**
     * Rebuilds the adapter list from the 8 entries, skipping deleted ones. Rows are then packed,
     * so a row's position no longer matches its user number: with user 2 deleted, user 3 shows in
     * the third row.
     */
    private void updateUi(Device device) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && device != null) {
            String label = device.getLabel();
            actionBar.setTitle(label == null ? "" : label);
            actionBar.setSubtitle(R.string.users_subtitle);
        }

        // the user list is complete once all 8 entries are known
        if (device != null && device.getUserInfos() != null && device.getUserInfos().size() == 8) {

            List<UserInfo> userInfos = new ArrayList<>();
            for (int i = 0; i < device.getUserInfos().size(); i++) {
                UserInfo userInfo = device.getUserInfos().get(i);
                if (!userInfo.isDeleted()) {
                    userInfos.add(userInfo);
                } else if (i == selectedUserNumber) {
                    selectedUserNumber = -1;
                    selectedName = null;
                    setSelectedState(false);
                    selectedView = null;
                }
            }
            adapter.setItems(userInfos);

            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            // While the list is incomplete, any shown rows are removed so stale rows can't be
            // tapped beside the spinner. The count check avoids resetting an adapter that is
            // already empty.
            if (adapter.getItemCount() != 0) {
                adapter.setItems(new ArrayList<UserInfo>());
            }
        }
    }

    /**
     * Opens the connection when Bluetooth becomes ready. The monitor sends the list request once
     * it reports connected.
     */
    @Override
    public void onBluetoothReady() {
        ((BluetoothLowEnergyApplication) getApp()).getConnectionManager()
                .connect(deviceId);
    }

    /**
     * Turns on the phone's Bluetooth adapter through the application and hides the warning at
     * once, without waiting for the adapter to report that it is enabled.
     */
    public void reconnectDevice() {
        ((BluetoothLowEnergyApplication) getApp()).getBluetoothAdapter()
                .enable();
        warningLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_list);

        recyclerView = (RecyclerView) findViewById(R.id.user_list);
        progressBar = (ProgressBar) findViewById(R.id.user_progress);
        warningLayout = (RelativeLayout) findViewById(R.id.bluetooth_warning);
        addButton = (Button) findViewById(R.id.add_user_button);

        warningLayout.setOnClickListener(this::onWarningClicked);
        addButton.setOnClickListener(this::onAddClicked);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The warning is shown only if the adapter is off when the screen is created. After that,
        // only reconnectDevice hides it.
        warningLayout.setVisibility((((BluetoothLowEnergyApplication) getApp()).getBluetoothAdapter()
                .isEnabled() ? View.GONE : View.VISIBLE));

        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }

        if (savedInstanceState != null) {
            deviceId = savedInstanceState.getString("EXTRA_DEVICE_ID");
            // Without a device id there is nothing to list, so the screen closes. The return skips
            // the setup below, which needs the id.
            if (deviceId == null) {
                finish();
                return;
            }

            // The stored device supplies the own user number before any data arrives. The adapter
            // starts empty, with null items, and is filled by updateUi.
            Device device = getPersistence().getDevice(deviceId);
            ownUserNumber = device.getUserNumber();

            adapter = new UserListAdapter(this, null, device.getUserNumber());
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            adapter.setItemListener(new UserListAdapter.ItemListener() {

                @Override
                public void onItemClick(int userNumber, View view) {
                    // The adapter passes the user number, not the row index. Deleted users shift
                    // rows but not numbers.
                    startActivity(UserDetailActivity.createIntent(UserListActivity.this, deviceId, userNumber));
                }

                @Override
                public void onItemLongClick(int userNumber, String name, View view) {
                    // Only one action mode runs at a time. The row stays highlighted until the
                    // mode ends or the remove dialog is cancelled.
                    if (actionModeCallback == null) {
                        selectedName = name;
                        selectedUserNumber = userNumber;
                        selectedView = view;
                        selectedView.setSelected(true);
                        actionModeCallback = new ActionModeCallback();
                        actionMode = startActionMode(actionModeCallback);
                    }
                }

            });
            recyclerView.setAdapter(adapter);

            // Same request rule as the detail screen: a connected device with fewer than 8 entries
            // and no pending request gets one UserListRequest, and later updates only re-render.
            getLoaderManager().initLoader(0, null, new DeviceMonitor<Device>(this, deviceId) {
                public void onDeviceUpdate(Device device, Origin origin) {
                    if (device.isConnected()) {
                        // request the user list once per connection until it is complete
                        if (device.getUserInfos()
                                .size() != 8 && !loadRequested) {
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

                // The first delivery is treated as an ordinary update.
                @Override
                public void onLoad(Device o, Origin origin) {
                    onDeviceUpdate(o, origin);
                }
            });
        } else {
            // With neither intent extras nor saved state there is no device to list, so the screen
            // closes.
            finish();
        }

    }

    /**
     * Builds the contextual menu for the long-pressed user and turns its two actions into dialogs.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            MenuInflater inflater = mode.getMenuInflater();
            // The own entry gets R.menu.user_own and every other user gets R.menu.user_other, so
            // the paired user's entry can offer different actions.
            if (selectedUserNumber != ownUserNumber) {
                inflater.inflate(R.menu.user_other, menu);
            } else {
                inflater.inflate(R.menu.user_own, menu);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed. It is fixed once
            // onCreateActionMode has built it.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            int itemId = item.getItemId();
            // The confirmation text adds the selected name after a blank line.
            if (itemId == R.id.action_remove_user) {
                DialogFragment dialog =
                        MessageDialogFragment.newInstanceWithButtonIds(getString(R.string.remove_user_title),
                                getString(R.string.remove_user_message) + "\n\n" + selectedName,
                                R.string.remove, R.string.cancel, new MessageDialogFragment.ButtonListener() {
                                    @Override
                                    public void onPositiveClick() {
                                        // Reads the field when the button is pressed, so a
                                        // deletion seen by updateUi in the meantime, which sets it
                                        // to -1, stops the command.
                                        if (selectedUserNumber != -1) {
                                            ((BluetoothLowEnergyApplication) getApp()).getConnectionManager()
                                                    .sendCommand(deviceId, new UserRemove(selectedUserNumber));
                                        }
                                    }

                                    @Override
                                    public void onNegativeClick() {
                                        // Cancelling only clears the highlight. selectedUserNumber is
                                        // kept.
                                        setSelectedState(false);
                                        selectedView = null;
                                    }
                                });
                dialog.setCancelable(true);
                dialog.show(getSupportFragmentManager(), null);
            } else if (itemId == R.id.action_rename_user) {
                // The input is prefilled with the current name, or left empty when none is stored.
                InputDialogFragment inputDialog = InputDialogFragment.newInstance(getString(R.string.rename_user_title),
                        getString(R.string.rename_user_message),
                        selectedName != null ? selectedName : "");
                inputDialog.setListener(new InputDialogFragment.InputListener() {
                    @Override
                    public void onInput(String input) {
                        if (selectedUserNumber != -1) {
                            ((BluetoothLowEnergyApplication) getApp()).getConnectionManager()
                                    .sendCommand(deviceId, new UserNameSet(selectedUserNumber, input));
                        }
                    }
                });
                inputDialog.show(getSupportFragmentManager(), null);
            }
            // The action mode closes right after a dialog is shown. onDestroyActionMode clears
            // only the view and callback, so the dialogs still see selectedUserNumber and selectedName.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing actionModeCallback lets onItemLongClick start a new mode on the next long
            // press. The highlight is removed here however the mode ends.
            actionModeCallback = null;
            actionMode = null;
            setSelectedState(false);
            selectedView = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reconnects on every resume while the base class's permissionsGranted flag is set.
        if(permissionsGranted) {
            ((BluetoothLowEnergyApplication) getApp()).getConnectionManager()
                    .connect(deviceId);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under the intent key so onCreate restores it by the same path.
        outState.putString("EXTRA_DEVICE_ID", deviceId);
        super.onSaveInstanceState(outState);
    }

}
