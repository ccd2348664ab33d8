/*
 * Shows and edits the settings of one device, identified by an id that comes from saved state or
 * from the launching intent. A loader-driven DeviceMonitor delivers the device from persistence,
 * and each delivery redraws the screen through updateViews. While a connected device has no mount
 * options, each update also asks the device for them. Row taps open the three mount-option
 * dialogs, which send a MountOptionsSet holding the changed value, or they start other activities
 * keyed by the same id. Label edits go straight to persistence, and switch toggles become
 * PairingSet commands. A flag keeps switch changes made by the code from being sent back to the
 * device.
 */
package de.eq3.ble.key.android.ui.settings;

import res.R;

import ble.command.MountOptionsRequest;
import ble.command.MountOptionsSet;
import ble.command.PairingSet;

import app.ui.base.BaseBluetoothActivity;
import app.ui.base.InputDialogFragment;
import app.ui.base.MessageDialogFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import de.eq3.ble.key.android.BluetoothLowEnergyApplication;
import de.eq3.ble.key.android.data.model.Origin;
import de.eq3.ble.key.android.data.model.keyble.Device;
import de.eq3.ble.key.android.data.model.keyble.FirmwareUpdateState;
import de.eq3.ble.key.android.data.model.keyble.MountOptions;
import de.eq3.ble.key.android.data.model.keyble.UserRightType;
import de.eq3.ble.key.android.data.monitor.DeviceMonitor;
import de.eq3.ble.key.android.ui.journal.ProtocolActivity;
import de.eq3.ble.key.android.ui.user.UserListActivity;
import de.eq3.ble.key.android.ui.wizard.mount.MountingWizardActivity;
import de.eq3.ble.key.android.ui.wizard.update.UpdateWizardActivity;

/**
 * Settings screen to configure the device
 */
public class SettingsActivity extends BaseBluetoothActivity {

	/**
	 * One key serves both the launch intent extra and the saved instance state, so onCreate reads
	 * either source the same way.
	 */
	private static final String EXTRA_DEVICE_ID = "EXTRA_DEVICE_ID";

	/**
	 * Assigned only in onCreate. If neither source holds the key, it stays null and no device
	 * monitor is started.
	 */
	private String deviceId;

	/**
	 * True only while updateViews sets the switch from device state. setChecked fires the change
	 * listener, and without this flag that refresh would be sent back to the device as a user
	 * toggle.
	 */
	private volatile boolean suppressPairingEvents = false;

	TextView labelText, turnDirectionText, neutralPositionText, lockTurnsText, versionText;
	Switch pairingSwitch;
	ViewGroup firmwareContainer;

	private void onLabelClicked(View view) {
		editLabel();
	}

	private void onUsersClicked(View view) {
		openUserList();
	}

	private void onDeleteClicked(View view) {
		confirmDeviceDeletion();
	}

	private void onProtocolClicked(View view) {
		openProtocol();
	}

	private void onTurnDirectionClicked(View view) {
		editTurnDirection();
	}

	private void onNeutralPositionClicked(View view) {
		editNeutralPosition();
	}

	private void onLockTurnsClicked(View view) {
		editLockTurns();
	}

	private void onAutoLockClicked(View view) {
		openAutomaticLockSettings();
	}

	private void onPairingChanged(CompoundButton buttonView, boolean isChecked) {
		onPairingToggled();
	}

	private void onMountClicked(View view) {
		openMountingWizard();
	}

	private void onUpdateClicked(View view) {
		openUpdateWizard();
	}

	/**
	 * Connects when the base activity reports Bluetooth ready. onResume also connects when
	 * permissions are already granted.
	 */
	@Override
	public void onBluetoothReady() {
		((BluetoothLowEnergyApplication)this.getApp()).getConnectionManager().connect(deviceId);
	}

	/**
	 * Creates the intent to launch this activity
	 *
	 * @param context current context
	 * @param deviceId device identifier
	 * @return intent used to launch this activity
	 */
	public static Intent createIntent(Context context, String deviceId) {
		Intent intent = new Intent(context, SettingsActivity.class);
		intent.putExtra(EXTRA_DEVICE_ID, deviceId);
		return intent;
	}

	/**
	 * Puts the device id into bundle
	 *
	 * @param bundle the bundle to store the device id
	 * @param deviceId the device identifier to be stored in the bundle
	 * @return the completed bundle
	 */
	private static Bundle putDeviceId(Bundle bundle, String deviceId) {
		bundle.putString(EXTRA_DEVICE_ID, deviceId);
		return bundle;
	}

	/**
	 * Builds the version text for a device
	 *
	 * @param device device whose version should be built
	 * @return the built version text
	 */
	private String buildVersionText(Device device) {
		// Builds a text of the form "<app label>: <app version> | <chip label>: <chip version>",
		// with both labels taken from string resources.
		StringBuilder version = new StringBuilder();
		version.append(getString(R.string.application_version));
		version.append(": ");
		version.append(device.getApplicationVersion());

		version.append(" | ");

		version.append(getString(R.string.ble_chip_version));
		version.append(": ");
		version.append(device.getBleChipVersion());

		return version.toString();
	}

	/**
	 * Request the current mount options from the device
	 */
	private void requestMountOptions() {
		// Sent only by the monitor callback, on each device update that shows the device connected
		// and mount options still null.
		MountOptionsRequest request = new MountOptionsRequest();
		((BluetoothLowEnergyApplication)this.getApp()).getConnectionManager().sendCommand(deviceId, request);
	}

	/**
	 * Hides owner only controls, if user is not device owner
	 *
	 * @param device the device to hide controls of
	 */
	private void hideOwnerControls(Device device) {
		// Any type other than MASTER_RIGHTS hides the groups, and so does a null type, because
		// equals on the constant returns false for null.
		UserRightType userType = device.getOwnUserType();
		if (!UserRightType.MASTER_RIGHTS.equals(userType)) {
			findViewById(R.id.owner_settings_group).setVisibility(View.GONE);
			findViewById(R.id.owner_actions_group).setVisibility(View.GONE);
			findViewById(R.id.mount_options_group).setVisibility(View.GONE);
			findViewById(R.id.mounting_wizard_item).setVisibility(View.GONE);
			findViewById(R.id.firmware_update_item).setVisibility(View.GONE);
		}
	}

	/**
	 * Updates the whole screen based on the current device state
	 *
	 * @param device the device used for the update.
	 */
	private void updateViews(Device device) {
		// The title is changed only for a non-null device. A null label becomes an empty title.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (device != null) {
				String deviceLabel = device.getLabel();
				actionBar.setTitle(deviceLabel == null ? "" : deviceLabel);
				actionBar.setSubtitle(R.string.settings_title);
			}
		}

		// nothing to show without a device
		if (device == null) {
			// A null device leaves every view as it was.
			return;
		}

		String label = device.getLabel();
		labelText.setText(label == null ? "" : label);

		// Device connected
		if (device.isConnected()) {
			// The connected branch shows these groups first. hideOwnerControls at the end hides
			// them again for users who are not the owner.
			findViewById(R.id.mounting_wizard_item).setVisibility(View.VISIBLE);
			findViewById(R.id.owner_settings_group).setVisibility(View.VISIBLE);
			findViewById(R.id.owner_actions_group).setVisibility(View.VISIBLE);
			findViewById(R.id.connected_group).setVisibility(View.VISIBLE);

			MountOptions mountOptions = device.getMountOptions();
			if (mountOptions != null) {

				// Shown only once mount options are known. Otherwise the else branch hides the
				// group, so stale values are not visible.
				findViewById(R.id.mount_options_group).setVisibility(View.VISIBLE);

				// mounting:turn direction
				MountOptions.TurnDirection turnDirection = device.getMountOptions().getTurnDirection();
				// A null direction leaves the previous text in place. The same holds for a null
				// neutral position below.
				if (turnDirection != null) {
					switch (turnDirection) {
						case RIGHT:
							turnDirectionText.setText(R.string.turn_right);
							break;
						case LEFT:
							turnDirectionText.setText(R.string.turn_left);
							break;
					}
				}

				// mounting:neutral position
				MountOptions.NeutralPosition neutralPosition = mountOptions.getNeutralPosition();
				if (neutralPosition != null) {
					switch (neutralPosition) {
						case VERTICAL:
							neutralPositionText.setText(R.string.neutral_vertical);
							break;
						case HORIZONTAL:
							neutralPositionText.setText(R.string.neutral_horizontal);
							break;
					}
				}

				// mounting:lock turns
				lockTurnsText.setText(String.valueOf(mountOptions.getLockTurns()));
			} else {
				findViewById(R.id.mount_options_group).setVisibility(View.GONE);
			}

			// settings:pairing
			suppressPairingEvents = true;
			// The flag is set around this call so the listener triggered by setChecked is ignored.
			// The flag is reset right after.
			pairingSwitch.setChecked(device.isPairingEnabled());
			suppressPairingEvents = false;

			versionText.setText(buildVersionText(device));

			// Equals is called on the constant, so a null update state hides the container.
			if (FirmwareUpdateState.UPDATE_AVAILABLE.equals(device.getFirmwareUpdateState())) {
				firmwareContainer.setVisibility(View.VISIBLE);
			} else {
				firmwareContainer.setVisibility(View.GONE);
			}

			// This call must stay after the VISIBLE calls above, or owner-only groups would show
			// for other users.
			hideOwnerControls(device);

		} else {
			// When disconnected, every device-dependent group is hidden. Only the label row stays
			// visible.
			findViewById(R.id.mounting_wizard_item).setVisibility(View.GONE);
			findViewById(R.id.owner_settings_group).setVisibility(View.GONE);
			findViewById(R.id.owner_actions_group).setVisibility(View.GONE);
			findViewById(R.id.mount_options_group).setVisibility(View.GONE);
			findViewById(R.id.connected_group).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		labelText = (TextView) this.findViewById(R.id.label_value);
		turnDirectionText = (TextView) this.findViewById(R.id.turn_direction_value);
		neutralPositionText = (TextView) this.findViewById(R.id.neutral_position_value);
		lockTurnsText = (TextView) this.findViewById(R.id.lock_turns_value);
		pairingSwitch = (Switch) this.findViewById(R.id.pairing_switch);
		versionText = (TextView) this.findViewById(R.id.version_value);

		// Firmware update container
		firmwareContainer = (ViewGroup) this.findViewById(R.id.firmware_update_item);

		this.findViewById(R.id.label_item).setOnClickListener(this::onLabelClicked);
		this.findViewById(R.id.users_item).setOnClickListener(this::onUsersClicked);
		this.findViewById(R.id.protocol_item).setOnClickListener(this::onProtocolClicked);
		this.findViewById(R.id.turn_direction_item).setOnClickListener(this::onTurnDirectionClicked);
		this.findViewById(R.id.neutral_position_item).setOnClickListener(this::onNeutralPositionClicked);
		this.findViewById(R.id.lock_turns_item).setOnClickListener(this::onLockTurnsClicked);
		this.findViewById(R.id.automatic_lock_item).setOnClickListener(this::onAutoLockClicked);


		// pairing switch
		pairingSwitch.setOnCheckedChangeListener(this::onPairingChanged);

		this.findViewById(R.id.mounting_wizard_item).setOnClickListener(this::onMountClicked);

		// operation
		this.findViewById(R.id.firmware_update_item).setOnClickListener(this::onUpdateClicked);
		this.findViewById(R.id.delete_device_item).setOnClickListener(this::onDeleteClicked);

		// enable the home button
		if (this.getSupportActionBar() != null) {
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// restore the saved deviceId or get it from extras
		if (savedInstanceState == null) {
			// On a first launch there is no saved state, so the intent extras are read with the
			// same key.
			savedInstanceState = getIntent().getExtras();
		}

		if (savedInstanceState != null) {
			deviceId = savedInstanceState.getString(EXTRA_DEVICE_ID);

			if (deviceId != null) {

				// Loader id 0 with no arguments. The monitor watches only this device id.
				getLoaderManager().initLoader(0, null, new DeviceMonitor<Device>(this, deviceId) {

					public void onDeviceUpdated(Device device, Origin origin) {

						// device connected and no mount options available?
						if (device != null && device.isConnected() && device.getMountOptions() == null) {
							// This request repeats on each update until the device reports mount
							// options.
							requestMountOptions();
						}

						updateViews(device);
					}

					@Override
					public void onLoad(Device data, Origin origin) {
						// The initial load and later updates take the same path, so the screen is
						// drawn the same way in both cases.
						onDeviceUpdated(data, origin);
					}
				});
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reconnects on each resume once permissions are granted. The first connect may instead
		// come from onBluetoothReady.
		if (permissionsGranted) {
			((BluetoothLowEnergyApplication)this.getApp()).getConnectionManager().connect(deviceId);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the id, even a null one, so that a recreated activity restores the same device in
		// onCreate.
		putDeviceId(outState, this.deviceId);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Opens the automatic lock settings
	 */
	public void openAutomaticLockSettings() {
		startActivity(AutomaticLockSettingsActivity.createIntent(this, this.deviceId));
	}

	/**
	 * Confirms if a device should be removed from the list
	 */
	public void confirmDeviceDeletion() {
		// On the positive button, the code disconnects first, then deletes the device with
		// Origin.SELF and closes the screen. The negative button does nothing.
		MessageDialogFragment.newInstanceWithButtonIds(
				getString(R.string.delete_device_title),
				getString(R.string.delete_device_message),
				R.string.remove,
				R.string.cancel,
				new MessageDialogFragment.ButtonListener() {

					/*
					 * (non-Javadoc)
					 *
					 * @see
					 * app.ui.base.MessageDialogFragment.ButtonListener#onPositiveClick()
					 */
					@Override
					public void onPositiveClick() {
						((BluetoothLowEnergyApplication)getApp()).getConnectionManager().disconnect(deviceId);
						((BluetoothLowEnergyApplication)getApp()).getPersistence().deleteDevice(deviceId, Origin.SELF);
						SettingsActivity.this.finish();
					}

					/*
					 * (non-Javadoc)
					 *
					 * @see
					 * app.ui.base.MessageDialogFragment.ButtonListener#onNegativeClick()
					 */
					@Override
					public void onNegativeClick() {
						// Don't need to do anything special here
					}
				}).show(getSupportFragmentManager(), null);
	}

	/**
	 * Opens the update wizard
	 */
	public void openUpdateWizard() {
		startActivity(UpdateWizardActivity.createIntent(this, this.deviceId));
	}

	/**
	 * Showing a NeutralPositionDialog
	 */
	public void editNeutralPosition() {
		// The current value is read fresh from persistence. With no device or no mount options,
		// the dialog gets a null preselection.
		Device device = getPersistence().getDevice(deviceId);
		MountOptions mountOptions = (device != null) ? device.getMountOptions() : null;
		NeutralPositionDialog dialog = NeutralPositionDialog.withNeutralPosition(mountOptions != null ? mountOptions.getNeutralPosition() : null);
		dialog.setListener(new NeutralPositionDialog.NeutralPositionListener() {

			@Override
			public void onNeutralPositionSelected(MountOptions.NeutralPosition neutralPosition) {
				// Fetches the device again when the choice is made. Only the neutral position
				// changes on its MountOptions, and the whole object is sent, so the other fields
				// keep their stored values.
				Device device = getPersistence().getDevice(deviceId);
				if (device != null) {
					MountOptions mountOptions = device.getMountOptions();
					mountOptions.setNeutralPosition(neutralPosition);
					MountOptionsSet command = new MountOptionsSet(mountOptions);
					((BluetoothLowEnergyApplication)getApp()).getConnectionManager().sendCommand(deviceId, command);
				}
			}
		});
		dialog.show(getSupportFragmentManager(), null);
	}

	/**
	 * Opens the mounting wizard
	 */
	public void openMountingWizard() {
		startActivity(MountingWizardActivity.createIntent(this, this.deviceId));
	}

	/**
	 * Showing a LockTurnsDialog
	 */
	public void editLockTurns() {
		Device device = getPersistence().getDevice(deviceId);
		MountOptions mountOptions = (device != null) ? device.getMountOptions() : null;
		// Preselects 2 when the options are unknown, and the picker allows 1 to 4. For example,
		// with no options stored, confirming 2 sends nothing because it equals the preselection.
		LockTurnsDialog dialog = LockTurnsDialog.withLockTurns(mountOptions != null ? mountOptions.getLockTurns() : 2);
		dialog.setListener(new LockTurnsDialog.LockTurnsListener() {

			@Override
			public void onLockTurnsSelected(int lockTurns) {
				// The same pattern as the other dialogs: only the lock turns change, and the full
				// MountOptions is sent.
				Device device = getPersistence().getDevice(deviceId);
				if (device != null) {
					MountOptions mountOptions = device.getMountOptions();
					mountOptions.setLockTurns(lockTurns);
					MountOptionsSet command = new MountOptionsSet(mountOptions);
					((BluetoothLowEnergyApplication)getApp()).getConnectionManager().sendCommand(deviceId, command);
				}
			}
		});
		dialog.show(getSupportFragmentManager(), null);
	}

	/**
	 * Toggles the pairing state
	 */
	public void onPairingToggled() {
		// Ignores changes made by updateViews while the flag is set.
		if (!suppressPairingEvents) {
			Device device = getPersistence().getDevice(deviceId);
			final boolean enablePairing = pairingSwitch.isChecked();
			// Sends a command only when the switch differs from the stored state. If the device is
			// missing, nothing is sent and the switch keeps the position the user gave it.
			if ((device != null) && enablePairing != device.isPairingEnabled()) {
				final PairingSet pairingCommand = new PairingSet(enablePairing);
				((BluetoothLowEnergyApplication)getApp()).getConnectionManager().sendCommand(deviceId, pairingCommand);
			}
		}
	}

	/**
	 * Opens the protocol
	 */
	public void openProtocol() {
		startActivity(ProtocolActivity.createIntent(this, this.deviceId));
	}

	/**
	 * Edits the label of a single device
	 */
	public void editLabel() {
		Device device = getPersistence().getDevice(deviceId);
		// A null device or label prefills the input with an empty string.
		String deviceLabel = (device != null) ? device.getLabel() : null;

		InputDialogFragment dialog = InputDialogFragment.newInstance(getString(R.string.edit_label_title), "",
				deviceLabel == null ? "" : deviceLabel);
		dialog.setListener(new InputDialogFragment.InputListener() {

			@Override
			public void onInput(String input) {
				// Changes the device object that was read when the dialog opened, if there was one.
				// Persistence stores it with Origin.SELF.
				if (device != null) {
					device.setLabel(input);
					// The change goes to persistence only. No Bluetooth command is sent for the
					// label here.
					getPersistence().updateDevice(device, Origin.SELF, true);
				}
			}
		});
		dialog.show(getSupportFragmentManager(), null);
	}

	/**
	 * Opens the TurnDirectionDialog
	 */
	public void editTurnDirection() {
		// A null preselection results when no device or mount options are stored.
		Device device = getPersistence().getDevice(deviceId);
		MountOptions mountOptions = (device != null) ? device.getMountOptions() : null;
		TurnDirectionDialog dialog = TurnDirectionDialog
				.withTurnDirection((mountOptions != null) ? mountOptions.getTurnDirection() : null);
		dialog.setListener(new TurnDirectionDialog.TurnDirectionListener() {

			/*
			 * (non-Javadoc)
			 *
			 * @see TurnDirectionListener#onTurnDirectionSelected(MountOptions.TurnDirection)
			 */
			@Override
			public void onTurnDirectionSelected(MountOptions.TurnDirection turnDirection) {
				// Only the turn direction changes on the fetched MountOptions, and the whole
				// object is sent in MountOptionsSet.
				Device device = getPersistence().getDevice(deviceId);
				if (device != null) {
					MountOptions mountOptions = device.getMountOptions();
					mountOptions.setTurnDirection(turnDirection);
					MountOptionsSet command = new MountOptionsSet(mountOptions);
					((BluetoothLowEnergyApplication)getApp()).getConnectionManager().sendCommand(deviceId, command);
				}
			}
		});
		dialog.show(getSupportFragmentManager(), null);
	}

	/**
	 * Opens the user list
	 */
	public void openUserList() {
		startActivity(UserListActivity.createIntent(this, this.deviceId));
	}
}
