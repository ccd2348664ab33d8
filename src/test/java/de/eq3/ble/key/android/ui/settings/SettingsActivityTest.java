/*
 * Exercises the lock settings screen and the screens it opens, each against a simulated Lock.
 * openSettings remembers the lock in a field and opens SettingsActivity for its address, and the
 * text helper reads a view of that activity; both fields are reassigned per test. Each change is
 * made through a dialog, switch or picker, then checked on the Lock object, in persistence and in
 * the shown value. The last tests go through the main screen's menu and confirm that deleting the
 * lock clears the main screen and that each settings item opens its screen.
 */
package de.eq3.ble.key.android.ui.settings;

import static host.UserSteps.dialog;
import static host.UserSteps.pair;
import static host.UserSteps.pairedLock;
import static host.UserSteps.startAndAccept;
import static host.UserSteps.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.eq3.ble.key.android.BluetoothLowEnergyApplication;
import de.eq3.ble.key.android.ui.HomeActivity;
import de.eq3.ble.key.android.ui.journal.ProtocolActivity;
import de.eq3.ble.key.android.ui.user.UserListActivity;
import de.eq3.ble.key.android.ui.wizard.mount.MountingWizardActivity;
import de.eq3.ble.key.android.ui.wizard.update.UpdateWizardActivity;

import host.Host;
import host.Lock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import res.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public final Host host = new Host();

    private final BluetoothLowEnergyApplication app = (BluetoothLowEnergyApplication) RuntimeEnvironment.getApplication();

    /**
     * The lock under test, set by openSettings or directly in a test, so its state can be checked
     * after the UI sends a command.
     */
    private Lock lock;
    private SettingsActivity settings;

    private void openSettings(Lock lock) {
        this.lock = lock;
        // Gives the screen 2000 ms after opening so the lock's values are read before any
        // assertion.
        settings = (SettingsActivity) Host.open(SettingsActivity.createIntent(app, lock.address));
        Host.idle(2000);
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheLocksValuesAndOwnerControls() {
        Lock old = host.lockInRange(7);
        // An application version of 0x16 is shown as "Firmware: 1.6".
        old.applicationVersion = 0x16;
        openSettings(pair(old, "Front door"));

        assertEquals("Front door", text(R.id.label_value));
        assertEquals("Firmware: 1.6 | Bluetooth chip: 1.5", text(R.id.version_value));
        assertEquals("Left", text(R.id.turn_direction_value));
        assertEquals("Horizontal", text(R.id.neutral_position_value));
        assertEquals("2", text(R.id.lock_turns_value));
        // isShown is true only when the view and all its parents are visible, so the owner group
        // and the firmware update entry must really be on screen.
        assertTrue(settings.findViewById(R.id.owner_settings_group).isShown());
        assertTrue(settings.findViewById(R.id.firmware_update_item).isShown());
    }

    @Test
    public void renameStoresANonEmptyLabel() {
        openSettings(pairedLock(host, 1, "Front door"));

        tap(settings.findViewById(R.id.label_item));
        AlertDialog dialog = dialog(settings);
        TextView input = dialog.findViewById(R.id.input_field);
        input.setText("");
        // An empty label disables the confirm button, so an empty name cannot be saved.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        input.setText("Garage");
        // The typed text must last through host.returnTo and host.turn, since the confirm button
        // is pressed on the dialog found in the returned activity.
        host.returnTo(settings);
        settings = (SettingsActivity) host.turn(settings);
        dialog = dialog(settings);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(1000);

        // The new label is stored and also shown on the screen without reopening it.
        assertEquals("Garage", app.getPersistence().getDevice(lock.address).getLabel());
        assertEquals("Garage", text(R.id.label_value));
    }

    @Test
    public void changedTurnDirectionReachesTheLock() {
        openSettings(pairedLock(host, 1, "Front door"));

        tap(settings.findViewById(R.id.turn_direction_item));
        AlertDialog dialog = dialog(settings);
        dialog.findViewById(R.id.turn_direction_right_item).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(2000);

        // Choosing right and confirming sends new mount options to the lock, and the shown value
        // follows.
        assertArrayEquals(new byte[] {0x02, 2}, lock.mountOptions);
        assertEquals("Right", text(R.id.turn_direction_value));
    }

    @Test
    public void pairingSwitchReachesTheLock() {
        openSettings(pairedLock(host, 1, "Front door"));
        assertTrue(lock.pairingEnabled);

        // One tap on the switch turns pairing off on the lock itself, with no confirm step.
        tap(settings.findViewById(R.id.pairing_switch));

        assertFalse(lock.pairingEnabled);
    }

    @Test
    public void changedScheduleReachesTheLock() {
        lock = pairedLock(host, 1, "Front door");
        // locked from 22:00 to 6:00
        lock.autoRelockProg = new byte[] {1, 24, (byte) (0x80 | 88), 0, 0, 0, 0};
        AutomaticLockSettingsActivity schedule = (AutomaticLockSettingsActivity) host.turn(Host.open(
                AutomaticLockSettingsActivity.createIntent(app, lock.address)));
        Host.idle(2000);
        View start = schedule.findViewById(R.id.start_time_picker);
        View end = schedule.findViewById(R.id.end_time_picker);
        assertEquals(22, ((NumberPicker) start.findViewById(R.id.hour)).getValue());
        assertEquals(6, ((NumberPicker) end.findViewById(R.id.hour)).getValue());

        ((NumberPicker) start.findViewById(R.id.hour)).setValue(21);
        ((NumberPicker) end.findViewById(R.id.minute)).setValue(2);
        // Leaving with back is what sends the schedule; no save button is pressed.
        schedule.onBackPressed();
        Host.idle(2000);

        // locked from 21:00 to 6:30
        assertArrayEquals(new byte[] {1, 26, (byte) (0x80 | 84), 0, 0, 0, 0}, lock.autoRelockProg);
    }

    @Test
    public void deletingTheLockRemovesItFromTheMainScreen() {
        lock = pairedLock(host, 1, "Front door");
        HomeActivity home = startAndAccept(host);
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        // The settings menu item on the main screen opens settings for the paired lock, which
        // host.next returns.
        settings = (SettingsActivity) host.next();

        tap(settings.findViewById(R.id.delete_device_item));
        dialog(settings).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(1000);
        // Confirming the deletion closes the settings screen.
        assertTrue(settings.isFinishing());
        host.returnTo(home);

        assertEquals(0, ((ListView) home.findViewById(R.id.device_list)).getAdapter().getCount());
        // With no lock left, the status line shows the no_lock text instead of a lock state.
        assertEquals(home.getString(R.string.no_lock), ((TextView) home.findViewById(R.id.lock_status)).getText().toString());
        // After 10000 ms of idle time the deleted lock must no longer be connected.
        Host.idle(10000);
        assertFalse(lock.isConnected());
    }

    @Test
    public void everyScreenIsReachedFromTheLauncher() {
        // The same setup as showsTheLocksValuesAndOwnerControls, where the firmware update entry
        // is shown.
        Lock old = host.lockInRange(7);
        old.applicationVersion = 0x16;
        pair(old, "Front door");
        HomeActivity home = startAndAccept(host);
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        settings = (SettingsActivity) host.next();
        Host.idle(2000);

        // Parallel arrays: the item at index i must open the activity class at the same index.
        int[] items = {R.id.users_item, R.id.protocol_item, R.id.automatic_lock_item, R.id.mounting_wizard_item,
                R.id.firmware_update_item};
        Class<?>[] screens = {UserListActivity.class, ProtocolActivity.class, AutomaticLockSettingsActivity.class,
                MountingWizardActivity.class, UpdateWizardActivity.class};
        for (int i = 0; i < items.length; i++) {
            tap(settings.findViewById(items[i]));
            Activity screen = host.next();
            assertEquals(screens[i], screen.getClass());
        }
    }
}
