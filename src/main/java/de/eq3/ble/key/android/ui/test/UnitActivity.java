/*
 * Drives repeatable test runs against every persisted lock, or for some tests only the first one,
 * from buttons on one screen. Each start method sets a test mode, records the target device ids
 * and asks the connection manager to connect. onCreate registers one DeviceMonitor loader per
 * device, and each update those loaders deliver reaches onDeviceLoaded, which advances the test
 * according to the current mode. A device is finished once its id joins completedDeviceIds, and a
 * run ends when that set matches pendingDeviceIds in size. The connect and lock-cycle tests time
 * each run, restart themselves through the main-thread handler and show the statistics kept by
 * recordDuration.
 */
package de.eq3.ble.key.android.ui.test;

import res.R;


import ble.command.UserListRequest;
import ble.command.UserProgRequest;
import ble.command.BootloaderCall;
import ble.command.CommandMode;
import ble.command.LogRequestCommand;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.ui.base.BaseBluetoothActivity;

import de.eq3.ble.key.android.BluetoothLowEnergyApplication;
import de.eq3.ble.key.android.data.model.Origin;
import de.eq3.ble.key.android.data.model.keyble.DayOfWeek;
import de.eq3.ble.key.android.data.model.keyble.Device;
import de.eq3.ble.key.android.data.model.keyble.FirmwareUpdateState;
import de.eq3.ble.key.android.data.model.keyble.LockStatus;
import de.eq3.ble.key.android.data.model.keyble.UserInfo;
import de.eq3.ble.key.android.data.model.keyble.UserProgDay;
import de.eq3.ble.key.android.data.model.keyble.UserProgTime;
import de.eq3.ble.key.android.data.monitor.DeviceMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UnitActivity extends BaseBluetoothActivity {

    /**
     * Values held in testMode. The log list, user info and week profile modes are written as
     * TEST_NONE plus 5, 6 and 7, and FIRMWARE_UPDATE is declared further down.
     */
    private static final int TEST_NONE = 0;
    private static final int TEST_CONNECT = 1;
    private static final int TEST_LOCK = 2;
    private static final int TEST_FIRMWARE_TEST = 3;
    /**
     * Chooses which branch of onDeviceLoaded handles an update. TEST_NONE matches no branch, so a
     * finished or stopped run ignores any later updates.
     */
    private int testMode = TEST_NONE;
    /**
     * Wall-clock start of the current run in ms. A run's duration is measured from here to the
     * update in which the last targeted device completes.
     */
    private long startTime;
    /**
     * Ids the current run targets, and updates for any other id are ignored. The run ends when
     * completedDeviceIds reaches the same size; both are sets, so a repeated completion of one id
     * is counted once.
     */
    private Set<String> pendingDeviceIds = new HashSet<>();
    private Set<String> completedDeviceIds = new HashSet<>();
    /**
     * Built on the main looper in onCreate, so delayed restarts and requests run on the UI thread;
     * stopAllTests empties it.
     */
    private Handler mainHandler;
    /**
     * Per-device step of the current run. The lock cycle uses steps 0 to 3, while the firmware and
     * request tests only use the presence of a key to tell that this run has already acted on the
     * device.
     */
    private Map<String, Integer> deviceStates = new HashMap<>();
    /**
     * Durations of the timed runs completed since the last reset; recordDuration builds its
     * statistics from these.
     */
    private List<Long> durations = new ArrayList<>();
    /**
     * Number of timed runs completed since the last reset. The connect test stops rescheduling at
     * 100 and the lock cycle at 30.
     */
    private int runCount = 0;
    /**
     * Mode value 4 for the full firmware update, distinct from the values 0 to 3 above and from
     * the offset modes 5 to 7.
     */
    private static final int FIRMWARE_UPDATE = 4;


    /**
     * Disconnects every persisted device at once, whether or not it is part of the current test,
     * so that the next run starts from a disconnected device.
     */
    private void disconnectAllDevices() {

        for (final Device device : ((BluetoothLowEnergyApplication) getApp())
                .getPersistence().getDevices()) {
            ((BluetoothLowEnergyApplication) getApp()).getConnectionManager()
                    .forceDisconnect(device.getId());

        }
    }

    /**
     * Wires each button to its start method, then for each persisted device requests a plain
     * disconnect and starts a loader whose results feed onDeviceLoaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit);

        connectTestButton = findViewById(R.id.button_connect_test);
        connectTestButton.setOnClickListener(v -> onConnectTestClicked(v));
        lockCycleButton = findViewById(R.id.button_lock_cycle);
        lockCycleButton.setOnClickListener(v -> onLockCycleClicked(v));
        firmwareTestButton = findViewById(R.id.button_firmware_test);
        firmwareTestButton.setOnClickListener(v -> onFirmwareTestClicked(v));
        firmwareUpdateButton = findViewById(R.id.button_firmware_update);
        firmwareUpdateButton.setOnClickListener(v -> onFirmwareUpdateClicked(v));
        logListButton = findViewById(R.id.button_log_list);
        logListButton.setOnClickListener(v -> onLogListClicked(v));
        userInfoButton = findViewById(R.id.button_user_info);
        userInfoButton.setOnClickListener(v -> onUserInfoClicked(v));
        weekProfileButton = findViewById(R.id.button_week_profile);
        weekProfileButton.setOnClickListener(v -> onWeekProfileClicked(v));
        stopButton = findViewById(R.id.button_stop);
        stopButton.setOnClickListener(v -> onStopClicked(v));
        resultView = findViewById(R.id.text_result);
        // onDeviceLoaded posts to this handler, so it has to exist before any test can start.
        mainHandler = new Handler(getMainLooper());
        // Loader ids start at 1 and rise by one per device, so each device gets its own loader;
        // LoaderManager reuses an existing loader when initLoader is given an id it already holds.
        int loaderId = 1;
        for (final Device device : ((BluetoothLowEnergyApplication) getApp())
                .getPersistence().getDevices()) {
            ((BluetoothLowEnergyApplication) getApp()).getConnectionManager()
                    .disconnect(device.getId());
            // An anonymous DeviceMonitor bound to one device id, with this activity passed as its
            // context.
            getLoaderManager().initLoader(loaderId, null, new DeviceMonitor<Device>(
                    this, device.getId()) {

                public void onDeviceUpdate(final Device device,
                                           final Origin origin) {
                    onDeviceLoaded(device);
                }

                @Override
                public void onLoad(Device o, Origin origin) {
                    // Loader results go through the same path as live updates.
                    onDeviceUpdate(o, origin);
                }
            });
            loaderId++;
        }
    }

    /**
     * Advances the current test for one device. It runs for every loader result and live update of
     * any persisted device, and it finishes the run once all targeted devices have completed.
     */
    private void onDeviceLoaded(Device device) {
        Log.d(this.getClass().getSimpleName(), "Device loaded " + device.getId() + " - " + device.toString());
        // Devices outside the current run are only logged.
        if (pendingDeviceIds.contains(device.getId())) {

            if (testMode == TEST_CONNECT) {
                // In the connect test a device completes at its first update that reports it
                // connected.
                if (device.isConnected()) {
                    completedDeviceIds.add(device.getId());
                    if (pendingDeviceIds.size() == completedDeviceIds.size()) {
                        // The mode is cleared before disconnecting, so the updates that the
                        // disconnect causes match no branch. Zero is TEST_NONE.
                        testMode = 0;
                        disconnectAllDevices();
                        long duration = System.currentTimeMillis() - startTime;
                        recordDuration(duration);
                        // recordDuration has already counted this run, so after run 100 runCount
                        // is 100 and nothing more is scheduled. Each rerun waits 2000 ms and adds
                        // to the same statistics, because startConnectTest does not reset them.
                        if (runCount < 100) {
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startConnectTest();
                                }
                            }, 2000);
                        }
                    }
                }
            } else if (testMode == TEST_LOCK) {
                // per-device step: 0 = unlock pending, 1 = waiting for unlocked, 2 = waiting for locked, 3 = done
                if (device.isConnected()) {
                    // A null step means startLockCycleTest did not seed this device, and its
                    // updates are then ignored.
                    final Integer state = deviceStates.get(device.getId());
                    if (state != null) {
                        // Each step waits for an update that reports the status the previous
                        // command should produce. OPEN is sent once, and LOCK only after UNLOCKED
                        // has been seen.
                        if (state.intValue() == 0) {
                            ((BluetoothLowEnergyApplication) getApp()).getConnectionManager()
                                    .sendCommand(device.getId(), CommandMode.OPEN);
                            deviceStates.put(device.getId(), 1);
                        } else if (state.intValue() == 1 && device.getLockStatus() == LockStatus.UNLOCKED) {
                            ((BluetoothLowEnergyApplication) getApp()).getConnectionManager()
                                    .sendCommand(device.getId(), CommandMode.LOCK);
                            deviceStates.put(device.getId(), 2);

                        } else if (state.intValue() == 2 && device.getLockStatus() == LockStatus.LOCKED) {
                            deviceStates.put(device.getId(), 3);
                            completedDeviceIds.add(device.getId());
                            if (pendingDeviceIds.size() == completedDeviceIds.size()) {
                                testMode = 0;
                                disconnectAllDevices();
                                long duration = System.currentTimeMillis() - startTime;
                                recordDuration(duration);
                                // As in the connect test, runCount was already raised by
                                // recordDuration, so 30 runs are made in all.
                                if (runCount < 30) {
                                    mainHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            startLockCycleTest();
                                        }
                                    }, 2000);
                                }
                            }
                        }

                    }
                }
            } else if (testMode == TEST_FIRMWARE_TEST && !completedDeviceIds.contains(device.getId())) {
                // A lock that has finished waits for the others; once it is connected again, its
                // update would otherwise start over.
                if (device.getFirmwareUpdateState() == FirmwareUpdateState.APPLICATION_ERROR) {
                    // This update shows no result and does not count the device as finished.
                    device.setFirmwareUpdateState(FirmwareUpdateState.APPLICATION_UPDATE_IN_PROGRESS);
                } else if (device.getFirmwareUpdateState() == FirmwareUpdateState.UNKNOWN
                        && deviceStates.containsKey(device.getId())) {
                    // UNKNOWN ends this lock's update only once this run has started it; a previous
                    // run leaves it set until the lock is connected again.
                    long duration = System.currentTimeMillis() - startTime;
                    // Each completion overwrites the text, so only the device that finished last
                    // stays on screen. This test shows its time but does not pass it to
                    // recordDuration.
                    resultView.setText(String.format("%s\n%s\n%d ms", device.getLabel(), device.getFirmwareUpdateState(), duration));
                    completedDeviceIds.add(device.getId());
                    if (pendingDeviceIds.size() == completedDeviceIds.size()) {
                        testMode = TEST_NONE;
                        disconnectAllDevices();
                    }

                } else if (device.getFirmwareUpdateState() == FirmwareUpdateState.APPLICATION_UPDATE_IN_PROGRESS) {
                    // Progress is formatted with two decimals, so 42.5 shows as 42.50 %.
                    resultView.setText(String.format("%s\n%s\n%3.2f %%", device.getLabel(), device.getFirmwareUpdateState(), device.getFirmwareUpdateProgress()));
                } else if (device.isConnected()) {
                    // The step entry is recorded before the BootloaderCall is sent, and that entry
                    // is what later lets UNKNOWN count as the end of this run's update.
                    device.setFirmwareUpdateState(FirmwareUpdateState.APPLICATION_UPDATE_IN_PROGRESS);
                    deviceStates.put(device.getId(), 1);
                    ((BluetoothLowEnergyApplication) getApp()).getConnectionManager()
                            .sendCommand(device.getId(), new BootloaderCall());
                }
            } else if (testMode == FIRMWARE_UPDATE && !completedDeviceIds.contains(device.getId())) {
                // Same completion rule as the firmware test: UNKNOWN counts only for a device this
                // run has already started, found through its deviceStates key.
                if (device.getFirmwareUpdateState() == FirmwareUpdateState.UNKNOWN
                        && deviceStates.containsKey(device.getId())) {
                    long duration = System.currentTimeMillis() - startTime;
                    resultView.setText(String.format("%s\n%s\n%d ms", device.getLabel(), device.getFirmwareUpdateState(), duration));
                    completedDeviceIds.add(device.getId());
                    if (pendingDeviceIds.size() == completedDeviceIds.size()) {
                        testMode = TEST_NONE;
                        disconnectAllDevices();
                    }

                } else if (!device.isPhysicalConnected() || device.getFirmwareUpdateState() == FirmwareUpdateState.BLE_CHIP_UPDATE_IN_PROGRESS) {
                    resultView.setText(String.format("%s\n%s\n%3.2f %%", device.getLabel(), device.getFirmwareUpdateState(), device.getFirmwareUpdateProgress()));

                } else {
                    // Any other update, with the device physically connected and not finished,
                    // records the start and asks the connection manager to start the update; the
                    // call is made for each such update.
                    deviceStates.put(device.getId(), 1);
                    ((BluetoothLowEnergyApplication) getApp()).getConnectionManager()
                            .startFirmwareUpdate(device.getId());

                }
            } else if (testMode == TEST_NONE+5) {
                // The log list test completes once the device reports its list complete, and it
                // shows the entry count and the elapsed time.
                if (device.isLogListComplete()) {
                    long duration = System.currentTimeMillis() - startTime;
                    int entryCount = device.getLogEntryList().size();
                    resultView.setText(String.format("%s\n%d\n%d ms", device.getLabel(), entryCount, duration));

                    completedDeviceIds.add(device.getId());
                    if (pendingDeviceIds.size() == completedDeviceIds.size()) {
                        testMode = TEST_NONE;

                        disconnectAllDevices();
                    }
                } else if (device.isConnected()) {
                    // The first connected update seeds step 0 and requests the log from index 0
                    // after 500 ms. Later connected updates find the step already set and send
                    // nothing.
                    final Integer state = deviceStates.get(device.getId());
                    if (state == null) {
                        deviceStates.put(device.getId(), 0);
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((BluetoothLowEnergyApplication) getApp()).getConnectionManager()
                                        .sendCommand(device.getId(), new LogRequestCommand(0));
                            }
                        }, 500);
                    }

                } else {
                    // While disconnected after a request was queued, the number of entries
                    // received so far is shown without a duration.
                    final Integer state = deviceStates.get(device.getId());
                    if (state != null) {
                        if (state.intValue() == 0) {
                            resultView.setText(String.format("%s\n%d", device.getLabel(), device.getLogEntryList().size()));
                        }
                    }
                }
            }  else if (testMode == TEST_NONE+6) {
                // The user list counts as complete once it holds exactly 8 entries. Each entry is
                // shown as number, name and right type.
                if (device.getUserInfos().size()==8) {
                    long duration = System.currentTimeMillis() - startTime;
                    StringBuilder sb = new StringBuilder();
                    sb.append(device.getLabel()).append('\n').append(duration).append(" ms\n");
                    for (int i=0; i<device.getUserInfos().size(); i++) {
                        UserInfo info = device.getUserInfos().get(i);
                        sb.append(info.getUserNumber()).append(" ").append(info.getUserName()).append(" ").append(info.getUserRightType()).append('\n');

                    }
                    resultView.setText(sb.toString());

                    completedDeviceIds.add(device.getId());
                    if (pendingDeviceIds.size() == completedDeviceIds.size()) {
                        testMode = TEST_NONE;

                        disconnectAllDevices();
                    }
                } else if (device.isConnected()) {
                    final Integer state = deviceStates.get(device.getId());
                    if (state == null) {
                        deviceStates.put(device.getId(), 0);
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((BluetoothLowEnergyApplication) getApp()).getConnectionManager()
                                        .sendCommand(device.getId(), new UserListRequest());
                            }
                        }, 500);
                    }

                }
            }   else if (testMode == TEST_NONE+7) {
                // The week profile test completes once a single-user week profile is present, and
                // it prints one line per day in the map's iteration order.
                if (device.getSingleUserWeekProfile()!=null) {
                    long duration = System.currentTimeMillis() - startTime;
                    StringBuilder sb = new StringBuilder();
                    sb.append(device.getLabel()).append('\n').append(duration).append(" ms\n");
                    for (DayOfWeek day : device.getSingleUserWeekProfile().keySet()) {
                        sb.append(day).append(" ");
                        final UserProgDay userProgDay = device.getSingleUserWeekProfile().get(day);
                        sb.append(userProgDay.isStartState()).append(" ");

                        for (UserProgTime time : userProgDay.getTimes()) {
                            if (time.isTimeUsed()) {
                                // Times are minutes of the day split into hours and minutes
                                // without zero padding, so 450 gives 7:30 and 485 gives 8:5. Only
                                // entries marked used are printed, each followed by its state.
                                sb.append(time.getTimeOfDay() / 60).append(":").append(time.getTimeOfDay() % 60).append(" ").append(time.isState()).append(" ");
                            }

                        }
                        sb.append('\n');
                    }
                    resultView.setText(sb.toString());

                    completedDeviceIds.add(device.getId());
                    if (pendingDeviceIds.size() == completedDeviceIds.size()) {
                        testMode = TEST_NONE;

                        disconnectAllDevices();
                    }
                } else if (device.isConnected()) {
                    final Integer state = deviceStates.get(device.getId());
                    if (state == null) {
                        deviceStates.put(device.getId(), 0);
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((BluetoothLowEnergyApplication) getApp()).getConnectionManager()
                                        .sendCommand(device.getId(), new UserProgRequest(0));
                            }
                        }, 500);
                    }

                }
            }
        }

    }

    /**
     * Enables all eight buttons once the base activity reports that Bluetooth is ready.
     */
    @Override
    public void onBluetoothReady() {
        connectTestButton.setEnabled(true);
        lockCycleButton.setEnabled(true);
        firmwareTestButton.setEnabled(true);
        firmwareUpdateButton.setEnabled(true);
        logListButton.setEnabled(true);
        userInfoButton.setEnabled(true);
        weekProfileButton.setEnabled(true);
        stopButton.setEnabled(true);
    }

    /**
     * Assigned in onCreate and enabled in onBluetoothReady.
     */
    Button connectTestButton;
    Button lockCycleButton;
    Button firmwareTestButton;
    Button firmwareUpdateButton;
    Button logListButton;
    Button userInfoButton;
    Button weekProfileButton;

    /**
     * Each click handler ignores its view and calls one method. The connect and lock-cycle buttons
     * go through the restart methods, which clear the statistics first.
     */
    private void onConnectTestClicked(View v) {
        restartConnectTest();
    }

    private void onLockCycleClicked(View v) {
        restartLockCycleTest();
    }

    private void onFirmwareTestClicked(View v) {
        startFirmwareTest();
    }

    private void onFirmwareUpdateClicked(View v) {
        startFirmwareUpdateTest();
    }

    private void onLogListClicked(View v) {
        startLogListTest();
    }

    private void onUserInfoClicked(View v) {
        startUserInfoTest();
    }

    private void onWeekProfileClicked(View v) {
        startWeekProfileTest();
    }

    Button stopButton;
    TextView resultView;

    private void onStopClicked(View v) {
        stopAllTests();
    }

    /**
     * Ends the current test and drops its pending restarts and requests, then disconnects. The
     * statistics shown stay.
     */
    public void stopAllTests() {
        // The mode is cleared first so that updates from the disconnect are ignored. The callbacks
        // are removed before disconnecting so that no scheduled restart or request sets a mode
        // again.
        testMode = TEST_NONE;
        mainHandler.removeCallbacksAndMessages(null);
        disconnectAllDevices();
    }

    /**
     * Clears statistics, steps and both id sets. Every button-started test calls it, but the
     * self-scheduled reruns of the connect and lock-cycle tests skip it and so keep runCount and
     * durations.
     */
    private void resetTestState() {
        runCount = 0;
        durations.clear();
        deviceStates.clear();

        pendingDeviceIds.clear();
        completedDeviceIds.clear();
    }

    /**
     * Targets and connects every persisted device. onDeviceLoaded sends the bootloader call once a
     * device reports connected.
     */
    public void startFirmwareTest() {
        resetTestState();
        testMode = TEST_FIRMWARE_TEST;
        startTime = System.currentTimeMillis();
        completedDeviceIds.clear();

        pendingDeviceIds.clear();


        for (final Device device : ((BluetoothLowEnergyApplication) getApp())
                .getPersistence().getDevices()) {
            pendingDeviceIds.add(device.getId());
            ((BluetoothLowEnergyApplication) getApp()).getConnectionManager()
                    .connect(device.getId());
        }


    }

    /**
     * Targets and connects every persisted device. onDeviceLoaded starts the update once a device
     * is physically connected.
     */
    public void startFirmwareUpdateTest() {
        resetTestState();
        testMode = FIRMWARE_UPDATE;
        startTime = System.currentTimeMillis();
        completedDeviceIds.clear();

        pendingDeviceIds.clear();


        for (final Device device : ((BluetoothLowEnergyApplication) getApp())
                .getPersistence().getDevices()) {
            pendingDeviceIds.add(device.getId());
            ((BluetoothLowEnergyApplication) getApp()).getConnectionManager()
                    .connect(device.getId());
        }


    }

    public void restartLockCycleTest() {
        resetTestState();
        startLockCycleTest();
    }

    /**
     * The loop breaks after its first device, so only the first persisted device is tested. With
     * no devices nothing is targeted and no update is handled.
     */
    public void startLogListTest() {
        resetTestState();
        testMode = TEST_NONE+5;
        startTime = System.currentTimeMillis();
        completedDeviceIds.clear();

        pendingDeviceIds.clear();
        deviceStates.clear();


        for (final Device device : ((BluetoothLowEnergyApplication) getApp())
                .getPersistence().getDevices()) {
            pendingDeviceIds.add(device.getId());
            ((BluetoothLowEnergyApplication) getApp()).getConnectionManager()
                    .connect(device.getId());
            break;

        }
    }

    /**
     * Tests only the first persisted device, like the log list test, and completes once that
     * device holds 8 user entries.
     */
    public void startUserInfoTest() {
        resetTestState();
        testMode = TEST_NONE+6;
        startTime = System.currentTimeMillis();
        completedDeviceIds.clear();

        pendingDeviceIds.clear();
        deviceStates.clear();


        for (final Device device : ((BluetoothLowEnergyApplication) getApp())
                .getPersistence().getDevices()) {
            pendingDeviceIds.add(device.getId());
            ((BluetoothLowEnergyApplication) getApp()).getConnectionManager()
                    .connect(device.getId());
            break;

        }
    }

    /**
     * Tests only the first persisted device and completes once that device has a single-user week
     * profile.
     */
    public void startWeekProfileTest() {
        resetTestState();
        testMode = TEST_NONE+7;
        startTime = System.currentTimeMillis();
        completedDeviceIds.clear();

        pendingDeviceIds.clear();
        deviceStates.clear();


        for (final Device device : ((BluetoothLowEnergyApplication) getApp())
                .getPersistence().getDevices()) {
            pendingDeviceIds.add(device.getId());
            ((BluetoothLowEnergyApplication) getApp()).getConnectionManager()
                    .connect(device.getId());
            break;

        }
    }

    public void restartConnectTest() {
        resetTestState();
        startConnectTest();
    }

    /**
     * Seeds every device at step 0, so onDeviceLoaded sends OPEN at its first connected update. It
     * leaves runCount and durations alone, so scheduled reruns add to the same statistics.
     */
    private void startLockCycleTest() {
        testMode = TEST_LOCK;
        startTime = System.currentTimeMillis();
        completedDeviceIds.clear();

        pendingDeviceIds.clear();
        deviceStates.clear();


        for (final Device device : ((BluetoothLowEnergyApplication) getApp())
                .getPersistence().getDevices()) {
            pendingDeviceIds.add(device.getId());
            deviceStates.put(device.getId(), 0);
            ((BluetoothLowEnergyApplication) getApp()).getConnectionManager()
                    .connect(device.getId());

        }
    }

    /**
     * Leaves deviceStates untouched, since the connect test never reads it.
     */
    private void startConnectTest() {
        testMode = TEST_CONNECT;
        startTime = System.currentTimeMillis();
        completedDeviceIds.clear();

        pendingDeviceIds.clear();

        for (final Device device : ((BluetoothLowEnergyApplication) getApp())
                .getPersistence().getDevices()) {
            pendingDeviceIds.add(device.getId());
            ((BluetoothLowEnergyApplication) getApp()).getConnectionManager()
                    .connect(device.getId());
        }
    }

    /**
     * Appends the run, raises runCount and recomputes min, max and average over all stored
     * durations before showing them. runCount is raised before the division, so it is at least 1.
     * For example, durations of 1200, 1500 and 900 ms give a total of 3600, an average of 1200, a
     * min of 900 and a max of 1500.
     */
    private void recordDuration(long duration) {
        durations.add(duration);
        runCount++;
        Long minDuration = null;
        Long maxDuration = null;
        long totalDuration = 0;
        for (Iterator<Long> it = durations.iterator(); it.hasNext(); ) {
            final Long l = it.next();
            if (minDuration == null || minDuration > l) {
                minDuration = l;
            }
            if (maxDuration == null || maxDuration < l) {
                maxDuration = l;
            }
            totalDuration += l;
        }

        // Integer division truncates, so durations of 1000 and 1001 ms average to 1000.
        long avg = totalDuration / runCount;
        // %05d pads to five digits, so 900 shows as 00900, and longer values print in full. min
        // and max are non-null here because durations holds at least the run just added.
        resultView.setText(String.format("Average: %05d ms \nMin: %05d ms \nMax: %05d ms \nCount: %d", avg, minDuration, maxDuration, runCount));
    }
}
