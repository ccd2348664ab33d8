/*
 * Drives the user profile screen for user slot 3 of a paired lock and checks that schedules edited
 * there reach the lock's per-day byte arrays. openAnnasProfile must run first. It fills slot 3
 * with a key, name, timer rights and a Tuesday schedule, then opens the profile. day() finds a
 * day's row in the seven-row list, and each test then compares lock.users[3].week, including days
 * that must stay as they were.
 */
package de.eq3.ble.key.android.ui.user.profile;

import static host.UserSteps.pairedLock;
import static host.UserSteps.dialog;
import static host.UserSteps.tap;
import static host.UserSteps.tapText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import de.eq3.ble.key.android.BluetoothLowEnergyApplication;
import de.eq3.ble.key.android.data.model.keyble.DayOfWeek;

import host.Host;
import host.Lock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import res.R;

@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {

    @Rule
    public final Host host = new Host();

    private final BluetoothLowEnergyApplication app = (BluetoothLowEnergyApplication) RuntimeEnvironment.getApplication();

    /** Anna may open on Tuesdays from 8:00 to 12:00. */
    private static final byte[] TUESDAY = {0, (byte) 0x86, 0x00, (byte) 0x90, 0, 0, 0, 0, 0, 0};

    private Lock lock;
    private UserProfileActivity profile;

    private void openAnnasProfile() {
        lock = pairedLock(host, 1, "Front door");
        lock.users[3].key = new byte[16];
        lock.users[3].name = "Anna";
        lock.users[3].rights = Lock.TIMER_RIGHTS;
        // Cloned so the lock holds its own array: the app writing that day cannot alter TUESDAY,
        // which the tests still compare against afterwards.
        lock.users[3].week[DayOfWeek.TUESDAY.ordinal()] = TUESDAY.clone();
        profile = (UserProfileActivity) Host.open(UserProfileActivity.createIntent(app, lock.address, 3));
        Host.idle(2000);
    }

    private View day(DayOfWeek day) {
        RecyclerView days = profile.findViewById(R.id.profile_days);
        // Rows are found by DayOfWeek ordinal, so the list must hold exactly seven days in the
        // enum's order.
        assertEquals(7, days.getAdapter().getItemCount());
        return days.findViewHolderForAdapterPosition(day.ordinal()).itemView;
    }

    @Test
    public void aDayEditedInTheDayEditorReachesTheLock() {
        openAnnasProfile();

        tap(day(DayOfWeek.MONDAY));
        UserProfileDayActivity editor = (UserProfileDayActivity) host.next();
        tap(editor.findViewById(R.id.add_period_button));
        // Two back presses with a pause between them leave the editor. returnResult then hands the
        // editor's result to the profile, and the assertions below expect the lock to hold the new
        // day once that is done.
        editor.onBackPressed();
        Host.idle(500);
        editor.onBackPressed();
        host.returnResult(profile, editor);

        // 12:00 to 16:00: on at 144 five-minute steps, off at 192
        assertArrayEquals(new byte[] {0, (byte) 0x89, 0x00, (byte) 0xC0, 0, 0, 0, 0, 0, 0},
                lock.users[3].week[DayOfWeek.MONDAY.ordinal()]);
        // Tuesday's bytes are unchanged, which shows that only the edited day was written.
        assertArrayEquals(TUESDAY, lock.users[3].week[DayOfWeek.TUESDAY.ordinal()]);
    }

    @Test
    public void aDayCopiedToTwoMoreDaysReachesTheLock() {
        openAnnasProfile();

        day(DayOfWeek.TUESDAY).performLongClick();
        tapText(profile.getWindow().getDecorView(), "Copy");
        AlertDialog picker = dialog(profile);
        // The picker's checkboxes share one parent and are indexed by DayOfWeek ordinal;
        // day_picker_1 only serves to reach that parent.
        ViewGroup days = (ViewGroup) picker.findViewById(R.id.day_picker_1).getParent();
        // The day being copied is offered disabled, so it cannot be picked as its own target.
        assertFalse(days.getChildAt(DayOfWeek.TUESDAY.ordinal()).isEnabled());
        ((CheckBox) days.getChildAt(DayOfWeek.WEDNESDAY.ordinal())).setChecked(true);
        ((CheckBox) days.getChildAt(DayOfWeek.FRIDAY.ordinal())).setChecked(true);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(2000);

        assertArrayEquals(TUESDAY, lock.users[3].week[DayOfWeek.WEDNESDAY.ordinal()]);
        assertArrayEquals(TUESDAY, lock.users[3].week[DayOfWeek.FRIDAY.ordinal()]);
        // Thursday was not ticked and must still hold ten zero bytes.
        assertArrayEquals(new byte[10], lock.users[3].week[DayOfWeek.THURSDAY.ordinal()]);
    }
}
