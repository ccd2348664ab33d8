/*
 * Runs the test screen's long jobs (connect, lock cycle, firmware, log, user and week profile
 * reads) against simulated locks. open starts UnitActivity by intent once the locks are paired,
 * and run taps one button, advances time and returns the result text. Results are checked by their
 * text pattern and, where a job changes a lock, on the Lock objects. The result text is a fixed
 * layout per job, such as statistics lines or the lock's label, a value and a time on separate
 * lines.
 */
package de.eq3.ble.key.android.ui.test;

import static host.UserSteps.pair;
import static host.UserSteps.pairedLock;
import static host.UserSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;
import android.widget.TextView;

import de.eq3.ble.key.android.BluetoothLowEnergyApplication;

import host.Host;
import host.Lock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import res.R;

@RunWith(RobolectricTestRunner.class)
public class UnitActivityTest {

    @Rule
    public final Host host = new Host();

    private final BluetoothLowEnergyApplication app = (BluetoothLowEnergyApplication) RuntimeEnvironment.getApplication();

    private UnitActivity unit;

    /** Opens the screen by its intent and lets the locks' links from pairing run out. */
    private void open() {
        unit = (UnitActivity) Host.open(new Intent(app, UnitActivity.class));
        Host.idle(10000);
    }

    /**
     * Taps the button, gives the job the stated number of milliseconds, then reads whatever
     * text_result shows at that moment, finished or not.
     */
    private String run(int button, long milliseconds) {
        tap(unit.findViewById(button));
        Host.idle(milliseconds);
        return ((TextView) unit.findViewById(R.id.text_result)).getText().toString();
    }

    @Test
    public void connectTestRunsAHundredTimesOverBothLocks() {
        Lock front = pairedLock(host, 1, "Front door");
        Lock back = pairedLock(host, 2, "Back door");
        open();

        // 600000 ms leaves room for all 100 connection runs to finish.
        String result = run(R.id.button_connect_test, 600000);

        // Average, minimum and maximum are each exactly five digits of milliseconds, and the count
        // reaches 100.
        assertTrue(result, result.matches("Average: \\d{5} ms \nMin: \\d{5} ms \nMax: \\d{5} ms \nCount: 100"));
        Host.idle(1000);
        // Once the runs are over, neither lock stays connected.
        assertFalse(front.isConnected() || back.isConnected());
    }

    @Test
    public void stopEndsTheRunsAndKeepsTheirStatistics() {
        Lock front = pairedLock(host, 1, "Front door");
        Lock back = pairedLock(host, 2, "Back door");
        open();
        // After 20000 ms the runs are still going, and the text already shows statistics with a
        // count.
        String shown = run(R.id.button_connect_test, 20000);

        String stopped = run(R.id.button_stop, 60000);

        assertTrue(shown, shown.contains("Count: "));
        // Stop leaves the text as it was when stop was pressed, and a further 60000 ms adds no
        // runs to it.
        assertEquals(shown, stopped);
        assertFalse(front.isConnected() || back.isConnected());
    }

    @Test
    public void lockCycleOpensAndLocksEachLockThirtyTimes() {
        Lock front = pairedLock(host, 1, "Front door");
        Lock back = pairedLock(host, 2, "Back door");
        open();

        String result = run(R.id.button_lock_cycle, 600000);

        assertTrue(result, result.endsWith("Count: 30"));
        // 30 cycles of open and lock give 60 log entries per lock.
        assertEquals(60, front.log.size());
        assertEquals(60, back.log.size());
        // Each cycle ends with lock, so the lock's final state is locked.
        assertEquals(Lock.LOCKED, front.lockStatus);
    }

    @Test
    public void firmwareTestSendsTheApplicationFirmware() {
        Lock lock = pairedLock(host, 1, "Front door");
        open();

        String result = run(R.id.button_firmware_test, 30000);

        assertTrue(result, result.startsWith("Front door\nUNKNOWN\n"));
        // The application firmware arrives as four bootloader records and leaves the lock at
        // version 0x18.
        assertEquals(4, lock.bootloaderRecords.size());
        assertEquals(0x18, lock.applicationVersion);
    }

    @Test
    public void bleChipUpdateTestSendsTheChipImage() {
        Lock lock = host.lockInRange(1);
        // Chip minor 4 before the update and 6 after it, so the change comes from the update.
        lock.chipMinor = 4;
        pair(lock, "Front door");
        open();

        String result = run(R.id.button_firmware_update, 30000);

        assertTrue(result, result.startsWith("Front door\nUNKNOWN\n"));
        assertEquals(6, lock.chipMinor);
    }

    @Test
    public void aRunAfterTheFirmwareRunsStarts() {
        Lock front = host.lockInRange(1);
        Lock back = host.lockInRange(2);
        front.chipMinor = 4;
        back.chipMinor = 4;
        pair(front, "Front door");
        pair(back, "Back door");
        open();
        run(R.id.button_firmware_test, 30000);
        run(R.id.button_firmware_update, 30000);

        // Both firmware jobs ran on both locks first, so this checks that a further job still
        // starts afterwards.
        String result = run(R.id.button_log_list, 10000);

        // The log job reports one lock's label, an entry count of 0 and a time in milliseconds.
        assertTrue(result, result.matches("(Front|Back) door\n0\n\\d+ ms"));
        assertEquals(0x18, front.applicationVersion);
        assertEquals(0x18, back.applicationVersion);
        assertEquals(6, front.chipMinor);
        assertEquals(6, back.chipMinor);
    }

    @Test
    public void logListCountsTheLocksEntries() {
        Lock lock = pairedLock(host, 1, "Front door");
        for (int i = 0; i < 12; i++) {
            lock.log.add(new byte[] {26, 12, 15, 10, (byte) i, 0x20, 0x00});
        }
        open();

        String result = run(R.id.button_log_list, 10000);

        // The count line shows exactly the 12 added entries.
        assertTrue(result, result.startsWith("Front door\n12\n"));
    }

    @Test
    public void userInfoListsAllEightSlots() {
        Lock lock = pairedLock(host, 1, "Front door");
        lock.users[3].key = new byte[16];
        lock.users[3].name = "Anna";
        lock.users[3].rights = Lock.TIMER_RIGHTS;
        open();

        String[] lines = run(R.id.button_user_info, 10000).split("\n");

        // Two lines come before the eight slot lines, so slot n is at lines[n + 2]: slot 0 at
        // index 2 and slot 3 at index 5.
        assertEquals(10, lines.length);
        // Slot 0 is this phone's user, named Build.MODEL, with master rights.
        assertEquals("0 " + Build.MODEL + " MASTER_RIGHTS", lines[2]);
        assertEquals("3 Anna TIMER_DEPENDENT_COMMAND_RIGHTS", lines[5]);
    }

    @Test
    public void weekProfileShowsUserZerosDays() {
        Lock lock = pairedLock(host, 1, "Front door");
        // Monday: starts locked, open from 8:00 to 12:00
        lock.users[0].week[0] = new byte[] {1, (byte) 0x86, 0x00, (byte) 0x90, 0, 0, 0, 0, 0, 0};
        open();

        String result = run(R.id.button_week_profile, 10000);

        // Times are shown without zero padding, so 8:00 appears as 8:0.
        assertTrue(result, result.contains("MONDAY true 8:0 true 12:0 false \n"));
        // A day without switch times shows only its start state.
        assertTrue(result, result.contains("SUNDAY false \n"));
    }
}
