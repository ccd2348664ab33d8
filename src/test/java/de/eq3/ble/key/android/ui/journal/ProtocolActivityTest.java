/*
 * Checks the event log screen against a simulated Lock whose log is filled directly with 7-byte
 * entries or through real commands. The rows helper opens the screen, waits for loading to end and
 * reduces each list row to one string: a header row's date text, or an entry's user and action
 * joined by a slash. Rows come newest first, with a date header above each day's entries. The last
 * test uses an ActivityController to stop the screen while loading and checks that loading
 * finishes after it resumes.
 */
package de.eq3.ble.key.android.ui.journal;

import static host.UserSteps.pairedLock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ble.command.CommandMode;

import de.eq3.ble.key.android.BluetoothLowEnergyApplication;
import de.eq3.ble.key.android.data.model.keyble.Device;

import host.Host;
import host.Lock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import res.R;

@RunWith(RobolectricTestRunner.class)
public class ProtocolActivityTest {

    @Rule
    public final Host host = new Host();

    private final BluetoothLowEnergyApplication app = (BluetoothLowEnergyApplication) RuntimeEnvironment.getApplication();

    /** The rows the event log shows: a date header's text, or an entry's time, user and action. */
    private List<String> rows(Lock lock) {
        // Opens the screen for this lock's address and passes it through host.turn before reading
        // it, then gives it 5000 ms so every entry is fetched.
        ProtocolActivity protocol = (ProtocolActivity) host.turn(Host.open(ProtocolActivity.createIntent(app, lock.address)));
        Host.idle(5000);
        // The hidden progress view shows that loading has ended, so the counts that follow are
        // complete.
        assertEquals(View.GONE, protocol.findViewById(R.id.protocol_progress).getVisibility());
        RecyclerView list = protocol.findViewById(R.id.protocol_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition returns a holder only for laid-out rows, so every
            // row must be on screen for this loop to read it.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // A bare TextView row is a day header; any other row is an entry with user and action
            // fields.
            rows.add(row instanceof TextView ? ((TextView) row).getText().toString()
                    : ((TextView) row.findViewById(R.id.log_user)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.log_action)).getText());
        }
        return rows;
    }

    private static byte[] entry(byte[] date, int user, int action) {
        // Copies the five date bytes and pads to seven with zeros, then puts the user and action
        // into bytes 5 and 6; a longer date would be cut at seven bytes.
        byte[] entry = Arrays.copyOf(date, 7);
        entry[5] = (byte) user;
        entry[6] = (byte) action;
        return entry;
    }

    private static String day(int year, int month, int day) {
        // Calendar months start at 0, so month 12 becomes 11. The text uses the default locale's
        // long date format, just as the screen's headers must to compare equal.
        return DateFormat.getDateInstance(DateFormat.LONG).format(new GregorianCalendar(year, month - 1, day).getTime());
    }

    @Test
    public void listsTheLocksActionsWithTheirUser() {
        Lock lock = pairedLock(host, 1, "Front door");
        lock.users[2].key = new byte[16];
        lock.users[2].name = "Anna";
        // The two commands each add an entry of their own, made by this phone's user, which is
        // shown as Build.MODEL.
        app.getConnectionManager().sendCommand(lock.address, CommandMode.UNLOCK);
        Host.idle(1000);
        app.getConnectionManager().sendCommand(lock.address, CommandMode.LOCK);
        Host.idle(1000);
        Calendar now = Calendar.getInstance();
        // Date bytes are year minus 2000, month from 1, day, hour and minute; for example, 14
        // December 2026 at 9:00 gives {26, 12, 14, 9, 0}.
        byte[] today = {(byte) (now.get(Calendar.YEAR) - 2000), (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE)};
        lock.log.add(entry(today, 0x10, 0x20));
        lock.log.add(entry(today, 0x42, 0x11));
        lock.log.add(entry(today, 0x00, 0x02));

        List<String> rows = rows(lock);

        // One header for today plus five entries. The three entries added last appear in rows 1 to
        // 3 in reverse order, and the two command entries end the list with lock above unlock.
        assertEquals(6, rows.size());
        assertEquals("Unknown user / Locked : failed", rows.get(1));
        assertEquals("Anna / Unlocked : refused", rows.get(2));
        assertEquals("Key turned / Opened", rows.get(3));
        assertEquals(Build.MODEL + " / Locked", rows.get(4));
        assertEquals(Build.MODEL + " / Unlocked", rows.get(5));
    }

    @Test
    public void entriesAreGroupedUnderTheirDay() {
        Lock lock = pairedLock(host, 1, "Front door");
        // Two entries on the 14th and one on the 15th. Newest first gives the 15th's header, its
        // entry, then the 14th's header with 18:30 above 9:00.
        lock.log.add(new byte[] {26, 12, 14, 9, 0, 0x30, 0x00});
        lock.log.add(new byte[] {26, 12, 14, 18, 30, 0x20, 0x10});
        lock.log.add(new byte[] {26, 12, 15, 7, 15, 0x20, 0x00});

        List<String> rows = rows(lock);

        assertEquals(List.of(day(2026, 12, 15), "Button pressed / Locked", day(2026, 12, 14),
                "Button pressed / Unlocked", "Automatic lock / Locked"), rows);
    }

    @Test
    public void comingBackWhileTheLogLoadsLoadsItToItsEnd() {
        Lock lock = pairedLock(host, 1, "Front door");
        // 27 entries at 10:00 to 10:26 on one day, so the full list holds one header plus 27 rows.
        for (int i = 0; i < 27; i++) {
            lock.log.add(new byte[] {26, 12, 15, 10, (byte) i, 0x20, 0x00});
        }
        ActivityController<ProtocolActivity> screen = Robolectric.buildActivity(ProtocolActivity.class,
                ProtocolActivity.createIntent(app, lock.address)).create().start().postCreate(null).resume();
        Device device = app.getPersistence().getDevice(lock.address);
        // Runs the main looper one task at a time until at least 10 entries are stored, so the
        // screen is stopped partway through loading.
        while (device.getLogEntryList().size() < 10) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        screen.pause().stop();
        Host.idle(5000);
        // The count stored while the screen is stopped must stay below 27, which shows that
        // loading pauses while away.
        int loadedWhileAway = device.getLogEntryList().size();

        screen.restart().start().resume();
        Host.idle(5000);

        assertTrue(String.valueOf(loadedWhileAway), loadedWhileAway < 27);
        assertEquals(View.GONE, screen.get().findViewById(R.id.protocol_progress).getVisibility());
        // 28 items is the 27 entries plus their single date header, so loading went on to the end
        // after the return.
        assertEquals(28, ((RecyclerView) screen.get().findViewById(R.id.protocol_list)).getAdapter().getItemCount());
    }
}
