/*
 * Shows one user's weekly schedule on a device as a list of day items and lets the user edit it
 * over Bluetooth. A DeviceMonitor loader delivers device updates to onDeviceUpdate, which steps
 * through three load states. When the device is connected and the profile is unknown, it clears
 * the stored profile and sends a UserProgRequest. It then waits until the device carries a
 * profile, and after that rebuilds the list on every update. Tapping a day opens the day editor
 * with request code 20, and its result is sent as a UserProgSet with an undo snackbar.
 * Long-pressing a day starts an action mode that copies that day's schedule to days picked in a
 * dialog.
 */
package de.eq3.ble.key.android.ui.user.profile;

import res.R;

import ble.command.UserProgRequest;
import ble.command.UserProgSet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.base.BaseBluetoothActivity;

import com.google.android.material.snackbar.Snackbar;

import de.eq3.ble.key.android.BluetoothLowEnergyApplication;
import de.eq3.ble.key.android.data.model.Origin;
import de.eq3.ble.key.android.data.model.keyble.DayOfWeek;
import de.eq3.ble.key.android.data.model.keyble.Device;
import de.eq3.ble.key.android.data.model.keyble.UserInfo;
import de.eq3.ble.key.android.data.model.keyble.UserProgDay;
import de.eq3.ble.key.android.data.monitor.DeviceMonitor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 
 * Display user profile of selected user
 * 
 */
public class UserProfileActivity extends BaseBluetoothActivity {

	/**
	 * Used as the key both in the launch intent and in the saved state, so onCreate can read
	 * either bundle with the same key.
	 */
	private static final String EXTRA_DEVICE_ID = "EXTRA_DEVICE_ID";

	private static final String EXTRA_USER_NUMBER = "EXTRA_USER_NUMBER";

	RecyclerView recyclerView;

	RelativeLayout hintLayout;

	Button hintButton;

	ProgressBar progressBar;

	private ActionMode actionMode;

	private ActionCallback actionCallback;

	private UserProfileDayAdapter adapter;

	private View selectedView;

	private UserProfileDayItem selectedItem;

	private String deviceId;

	/**
	 * Also used as an index into device.getUserInfos() when that list has exactly 8 entries.
	 */
	private int userNumber;

	private Map<DayOfWeek, UserProgDay> weekProfile;

	private List items;

	/**
	 * SAVING lasts from sending an edited day until the next update that carries a profile, and
	 * that update shows the undo snackbar.
	 */
	private SaveState saveState = SaveState.SAVED;

	/**
	 * Written by the monitor callbacks and by requestProfile; it decides whether an update
	 * triggers a request, waits for one, or refreshes the list.
	 */
	private volatile LoadState loadState = LoadState.OUTDATED_OR_UNKNOWN;

	/**
	 * Created for each edit but only shown from updateProfile, once a profile update has followed
	 * the save.
	 */
	private Snackbar snackbar = null;

	public static Intent createIntent(Context context, String deviceId, int position) {
		Intent result = new Intent(context, UserProfileActivity.class);
		result.putExtra(EXTRA_DEVICE_ID, deviceId);
		result.putExtra(EXTRA_USER_NUMBER, position);

		return result;
	}

	/**
	 * Makes one item per DayOfWeek in enum order, and a day missing from weekProfile gets a null
	 * UserProgDay. weekProfile must be non-null, which updateProfile checks first.
	 */
	private List buildWeekItems() {
		List result = new LinkedList();

		for (DayOfWeek dayOfWeek : DayOfWeek.values()) {
			UserProgDay userProgDay = weekProfile.get(dayOfWeek);

			UserProfileDayItem item = new UserProfileDayItem(dayOfWeek, userProgDay);

			result.add(item);
		}

		return result;
	}

	private void onHintClick(View view) {
		dismissHint();
	}

	private void onButtonClick(View view) {
		dismissHint();
	}

	/**
	 * A null device or profile empties the list, and setItems is skipped when the list is already
	 * empty.
	 */
	private void updateProfile(Device device) {
		if ((device == null) || (weekProfile == null)) {
			if (adapter.getItemCount() != 0) {
				adapter.setItems(new ArrayList(0));
			}

			return;
		}
		// A pending save is finished, so offer to undo it
		if (SaveState.SAVING.equals(saveState)) {
			saveState = SaveState.SAVED;
			if (snackbar != null) {
				snackbar.show();
			}
		}
		items = buildWeekItems();
		adapter.setItems(items);
	}

	/**
	 * The stored profile is nulled so that the REQUESTED state can tell a fresh answer from an old
	 * one, because onDeviceUpdate waits until getSingleUserWeekProfile is non-null again.
	 */
	private void requestProfile() {
		// Clear old profile
		Device device = getPersistence().getDevice(deviceId);
		device.setSingleUserWeekProfile(null);

		UserProgRequest userProgRequest = new UserProgRequest(userNumber);

		// Set flag to requested
		loadState = LoadState.REQUESTED;

		// Request the user's week profile
		((BluetoothLowEnergyApplication) getApp()).getConnectionManager().sendCommand(deviceId, userProgRequest);
	}

	/**
	 * The snackbar lasts 5000 ms and its undo action re-sends the original periods for the same
	 * day. SAVING is set before sending so that the next profile update shows the snackbar.
	 */
	private void showUndoableChange(final ArrayList originalPeriods, ArrayList newPeriods, final DayOfWeek dayOfWeek) {
		snackbar = Snackbar.make(findViewById(R.id.snackbar_container), R.string.profile_changed, 5000);
		snackbar.setAction(R.string.undo, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserProfileActivity.this.saveDay(originalPeriods, dayOfWeek);
			}
		});
		saveState = SaveState.SAVING;
		saveDay(newPeriods, dayOfWeek);
	}

	/**
	 * Converts the period list with PeriodConverter and sends it for this one day and user.
	 */
	private void saveDay(ArrayList list, DayOfWeek dayOfWeek) {
		UserProgDay userProgDay = PeriodConverter.toUserProgDay(list);
		UserProgSet set = new UserProgSet(userNumber, userProgDay, dayOfWeek);

		((BluetoothLowEnergyApplication) getApp()).getConnectionManager().sendCommand(deviceId, set);
	}

	private void setViewSelected(boolean selected) {
		if (selectedView != null) {
			selectedView.setSelected(selected);
		}
	}

	/**
	 * Invoked by the base activity when Bluetooth is usable, and connects to this activity's
	 * device.
	 */
	@Override
	public void onBluetoothReady() {
		((BluetoothLowEnergyApplication) getApp()).getConnectionManager().connect(deviceId);
	}

	/**
	 * Drives the action mode started by a long press on a day, whose menu holds the copy action.
	 */
	private class ActionCallback implements ActionMode.Callback {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Acts only when the copy item is chosen and the selected item has both a day and a
			// schedule. Every other case just closes the mode.
			if ((item.getItemId() == R.id.action_copy_profile) && (selectedItem != null)
					&& (selectedItem.getProgDay() != null) && (selectedItem.getDayOfWeek() != null)) {
				final UserProgDay progDay = selectedItem.getProgDay();
				DayPickerDialog dialog = DayPickerDialog.newInstance(selectedItem.getDayOfWeek(), new DayPickerDialog.DaysSelectionListener() {
							@Override
							public void onDaysSelected(DayOfWeek... daysOfWeek) {
								BluetoothLowEnergyApplication application = (BluetoothLowEnergyApplication) getApp();
								// Sends the copied day to all chosen days in a single command.
								UserProgSet userProgSet = new UserProgSet(userNumber, progDay, daysOfWeek);
								application.getConnectionManager().sendCommand(deviceId, userProgSet);
							}
						});

				dialog.show(getSupportFragmentManager(), null);
			}

			// Finishing the mode leads to onDestroyActionMode, which resets the selection state.
			mode.finish();
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.user_profile_action_mode, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Nulling the callback lets the next long press start a new action mode.
			actionCallback = null;
			actionMode = null;
			setViewSelected(false);
			selectedView = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
	}


	/**
	 * Stores the seen flag so that onCreate hides the hint from then on.
	 */
	public void dismissHint() {
		((BluetoothLowEnergyApplication) getApp()).getPreferences().setProfileActionHelpSeen();
		hintLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		// Matches the request code used in onDayClick.
		case 20:
			if (resultCode == Activity.RESULT_OK && data != null) {
				ArrayList newPeriods = data.getParcelableArrayListExtra("ACTIVITY_RESULT_PROFILE_DAY_CHANGE_DATA_NEW_PERIODS");
				ArrayList originalPeriods = data.getParcelableArrayListExtra("ACTIVITY_RESULT_PROFILE_DAY_CHANGE_DATA_ORIGINAL_PERIODS");
				DayOfWeek dayOfWeek = (DayOfWeek) data.getSerializableExtra("ACTIVITY_RESULT_PROFILE_DAY_CHANGE_DATA_DAY_OF_WEEK");
				showUndoableChange(originalPeriods, newPeriods, dayOfWeek);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_profile);

		progressBar = (ProgressBar) findViewById(R.id.profile_progress);
		recyclerView = (RecyclerView) findViewById(R.id.profile_days);

		hintLayout = (RelativeLayout) findViewById(R.id.hint_layout);
		hintButton = (Button) findViewById(R.id.hint_button);

		// Tapping the hint area or its button dismisses the hint and marks it as seen.
		hintLayout.setOnClickListener(v -> onHintClick(v));
		hintButton.setOnClickListener(v -> onButtonClick(v));

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		hintLayout.setVisibility(((BluetoothLowEnergyApplication) getApp()).getPreferences().isProfileActionHelpSeen() ? View.GONE : View.VISIBLE);

		adapter = new UserProfileDayAdapter(this, null);
		adapter.setOnDayClickListener(new UserProfileDayAdapter.OnDayClickListener() {
			@Override
			public void onDayClick(UserProfileDayItem item) {
				startActivityForResult(UserProfileDayActivity.createIntent(UserProfileActivity.this, deviceId, userNumber, item.getDayOfWeek()), 20);
			}

			@Override
			public void onDayLongClick(UserProfileDayItem item, View view) {
				// While an action mode is open, a further long press only clears selectedItem and
				// does not start a second mode.
				if (actionCallback == null) {
					selectedView = view;
					selectedView.setSelected(true);

					actionCallback = new UserProfileActivity.ActionCallback();
					actionMode = startActionMode(actionCallback);

					selectedItem = item;
				} else {
					selectedItem = null;
				}
			}
		});

		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);

		// On first creation the launch intent's extras are used, because they share keys with the
		// saved state.
		if (savedInstanceState == null) {
			savedInstanceState = getIntent().getExtras();
		}

		if (savedInstanceState != null) {
			deviceId = savedInstanceState.getString(EXTRA_DEVICE_ID);
			userNumber = savedInstanceState.getInt(EXTRA_USER_NUMBER);
		}

		// Load device data
		getLoaderManager().initLoader(0, null, new DeviceMonitor<Device>(this, deviceId) {
			// Sets the title from the device label and the subtitle from this user's name, then
			// advances the load state.
			public void onDeviceUpdate(Device device, Origin origin) {
				ActionBar actionBar = UserProfileActivity.this.getSupportActionBar();
				if ((actionBar != null) && (device != null)) {
					String label = device.getLabel();
					actionBar.setTitle((label != null) ? label : "");

					if ((device.getUserInfos() != null) && (device.getUserInfos().size() == 8)) {
						UserInfo userInfo = device.getUserInfos().get(userNumber);
						actionBar.setSubtitle(userInfo.getUserName());
					}
				}

				// Check if device is connected.
				if ((device == null) || !device.isConnected()) {
					// Device is disconnected, so the requested profile is
					// outdated
					loadState = LoadState.OUTDATED_OR_UNKNOWN;
					// The progress bar stays visible while the device is missing or disconnected,
					// and the load state is reset so that reconnecting requests the profile again.
					progressBar.setVisibility(View.VISIBLE);
					return;
				}

				switch (loadState) {
				case OUTDATED_OR_UNKNOWN:
					// The list is emptied before requesting so that stale days are not shown while
					// waiting.
					updateProfile(null);
					requestProfile(); // Also sets flag to requested
					break;
				case REQUESTED:
					if (device.getSingleUserWeekProfile() == null) {
						// Requested profile not available yet, wait for
						// another loader call
					} else {
						// Requested profile received, update UI
						weekProfile = device.getSingleUserWeekProfile();
						loadState = LoadState.RECEIVED;
						updateProfile(device);
						progressBar.setVisibility(View.GONE);
					}
					break;
				// Refreshes on every later update, so saved changes appear, and completes a
				// pending save.
				case RECEIVED:
					weekProfile = device.getSingleUserWeekProfile();
					updateProfile(device);
					progressBar.setVisibility(View.GONE);
					break;
				}
			}

			@Override
			public void onLoad(final Device data, final Origin origin) {
				// Initial loads go through the same handler as later updates.
				onDeviceUpdate(data, origin);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		// Reconnects on each resume, but only when the base activity reports permissions as
		// granted.
		super.onResume();

		if (permissionsGranted) {
			((BluetoothLowEnergyApplication) getApp()).getConnectionManager().connect(deviceId);
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// Saves under the same keys as the intent extras so that onCreate can read either.
		outState.putString(EXTRA_DEVICE_ID, deviceId);
		outState.putInt(EXTRA_USER_NUMBER, userNumber);

		super.onSaveInstanceState(outState);
	}

	private enum LoadState {
		OUTDATED_OR_UNKNOWN, REQUESTED, RECEIVED
	}

	private enum SaveState {
		SAVED, SAVING
	}
}
