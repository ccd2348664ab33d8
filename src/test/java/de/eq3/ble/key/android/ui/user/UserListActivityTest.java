/*
 * Tests the user list and the user detail screen against a lock holding two users: this phone in
 * slot 0 and Anna in slot 3 with timer rights. The rows helper collects every laid-out row of the
 * list, and text reads one field of a row. Changes are made through long-click menus, dialogs and
 * radio buttons, then checked both in the Lock's user slots and on screen, so a command reaching
 * the lock and the list updating are each required.
 */
package de.eq3.ble.key.android.ui.user;

import static host.UserSteps.pairedLock;
import static host.UserSteps.dialog;
import static host.UserSteps.tap;
import static host.UserSteps.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import de.eq3.ble.key.android.BluetoothLowEnergyApplication;

import host.Host;
import host.Lock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import res.R;

@RunWith(RobolectricTestRunner.class)
public class UserListActivityTest {

    @Rule
    public final Host host = new Host();

    private final BluetoothLowEnergyApplication app = (BluetoothLowEnergyApplication) RuntimeEnvironment.getApplication();

    /**
     * Fills slot 3 with a key, name and timer rights, so the list shows it next to the phone's own
     * user.
     */
    private Lock lockWithAnna() {
        Lock lock = pairedLock(host, 1, "Front door");
        lock.users[3].key = new byte[16];
        lock.users[3].name = "Anna";
        lock.users[3].rights = Lock.TIMER_RIGHTS;
        return lock;
    }

    private static List<View> rows(UserListActivity list) {
        RecyclerView recycler = list.findViewById(R.id.user_list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            // Only rows that are laid out have a view holder, so every row must be on screen for
            // this to read it.
            rows.add(recycler.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheLocksUsersAndRemovesOne() {
        Lock lock = lockWithAnna();
        UserListActivity list = (UserListActivity) host.turn(Host.open(UserListActivity.createIntent(app, lock.address)));
        Host.idle(2000);

        List<View> rows = rows(list);
        assertEquals(2, rows.size());
        assertEquals(Build.MODEL, text(rows.get(0), R.id.user_name));
        assertEquals("Administrator", text(rows.get(0), R.id.user_rights));
        // The phone's own user is set apart in bold italic.
        assertEquals(Typeface.BOLD_ITALIC, ((TextView) rows.get(0).findViewById(R.id.user_name)).getTypeface().getStyle());
        assertEquals("Anna", text(rows.get(1), R.id.user_name));
        assertEquals("Rights by week profile", text(rows.get(1), R.id.user_rights));

        // A long click opens the row's menu, whose Remove item is then found by its text.
        rows.get(1).performLongClick();
        tapText(list.getWindow().getDecorView(), "Remove");
        dialog(list).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(2000);

        // Removal clears the slot's key on the lock, and the list drops to one row.
        assertNull(lock.users[3].key);
        assertEquals(1, rows(list).size());
    }

    @Test
    public void renamingRefusesAnEmptyNameAndSendsANewOne() {
        Lock lock = lockWithAnna();
        UserListActivity list = (UserListActivity) Host.open(UserListActivity.createIntent(app, lock.address));
        Host.idle(2000);

        rows(list).get(1).performLongClick();
        tapText(list.getWindow().getDecorView(), "Rename");
        AlertDialog dialog = dialog(list);
        TextView input = dialog.findViewById(R.id.input_field);
        input.setText("");
        // An empty name disables the confirm button.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        input.setText("Ben");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(2000);

        assertEquals("Ben", lock.users[3].name);
        assertEquals("Ben", text(rows(list).get(1), R.id.user_name));
    }

    @Test
    public void detailSetsAnotherUsersRightsButNotTheOwn() {
        Lock lock = lockWithAnna();
        UserDetailActivity own = (UserDetailActivity) Host.open(UserDetailActivity.createIntent(app, lock.address, 0));
        Host.idle(2000);
        // The phone's own user, slot 0, cannot be given timer rights.
        assertFalse(own.findViewById(R.id.rights_timer).isEnabled());

        UserDetailActivity detail = (UserDetailActivity) host.turn(Host.open(UserDetailActivity.createIntent(app, lock.address, 3)));
        Host.idle(2000);
        // Slot 3 opens with timer rights checked and the week profile button enabled.
        assertTrue(((RadioButton) detail.findViewById(R.id.rights_timer)).isChecked());
        assertTrue(detail.findViewById(R.id.profile_button).isEnabled());

        tap(detail.findViewById(R.id.rights_permanent));

        // Tapping permanent rights sends them to the lock at once, with no save step, and disables
        // the profile button, which belongs only to timer rights.
        assertEquals(Lock.PERMANENT_RIGHTS, lock.users[3].rights);
        assertTrue(((RadioButton) detail.findViewById(R.id.rights_permanent)).isChecked());
        assertFalse(detail.findViewById(R.id.profile_button).isEnabled());
    }
}
