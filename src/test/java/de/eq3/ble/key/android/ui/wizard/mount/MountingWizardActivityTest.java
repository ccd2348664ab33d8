/*
 * Walks the mounting wizard for a paired lock and checks what the lock ends up storing in its
 * mount options. Each wizard step is a fragment in R.id.container, so step(id) looks up a view in
 * whichever step is current. The tests cover the full walk, a lock whose options arrive only after
 * it comes back into range, and leaving from the first step.
 */
package de.eq3.ble.key.android.ui.wizard.mount;

import static host.UserSteps.dialogMessage;
import static host.UserSteps.pairedLock;
import static host.UserSteps.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.NumberPicker;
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
public class MountingWizardActivityTest {

    @Rule
    public final Host host = new Host();

    private final BluetoothLowEnergyApplication app = (BluetoothLowEnergyApplication) RuntimeEnvironment.getApplication();

    private MountingWizardActivity wizard;

    private View step(int id) {
        // Looked up anew on every call because each OK replaces the fragment in R.id.container; a
        // view held from before would belong to a removed step.
        return wizard.getFragmentManager().findFragmentById(R.id.container).getView().findViewById(id);
    }

    @Test
    public void theChosenMountingReachesTheLock() {
        Lock lock = pairedLock(host, 1, "Front door");
        wizard = (MountingWizardActivity) Host.open(MountingWizardActivity.createIntent(app, lock.address));

        tap(step(R.id.okButton));
        tap(step(R.id.mount_plate_info));
        // dialogMessage also dismisses the info dialog, so the following tap reaches the step.
        assertEquals(wizard.getString(R.string.mount_plate_info_message), dialogMessage(wizard));
        tap(step(R.id.okButton));

        // the lock's options preselect the choice
        assertTrue(step(R.id.horizontal_icon).isSelected());
        tap(step(R.id.vertical_icon));
        assertEquals("Vertical", ((TextView) step(R.id.neutral_position_label)).getText().toString());
        tap(step(R.id.okButton));
        tap(step(R.id.okButton));
        tap(step(R.id.turn_right_icon));
        tap(step(R.id.okButton));
        ((NumberPicker) step(R.id.lock_turns_picker)).setValue(3);
        tap(step(R.id.okButton));
        Host.idle(2000);

        // The second byte carries the 3 turns set on the picker.
        assertArrayEquals(new byte[] {0x00, 3}, lock.mountOptions);
        String[] titles = wizard.getResources().getStringArray(R.array.mount_wizard_titles);
        // titles[7] is the title the wizard shows once the options have been written; one more OK
        // then finishes it.
        assertEquals(titles[7], ((TextView) step(R.id.wizardTitle)).getText().toString());
        tap(step(R.id.okButton));
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void theLocksOptionsShowWhenTheyArriveAfterLeavingAndComingBack() {
        Lock lock = pairedLock(host, 1, "Front door");
        // Disconnecting, letting 8 seconds pass and taking the lock out of range make the wizard
        // open without the lock's options.
        app.getConnectionManager().disconnect(lock.address);
        Host.idle(8000);
        host.inRange(lock, false);
        wizard = (MountingWizardActivity) Host.open(MountingWizardActivity.createIntent(app, lock.address));
        tap(step(R.id.okButton));
        tap(step(R.id.okButton));
        // Without those options the orientation choice stays hidden.
        assertFalse(step(R.id.horizontal_icon).isShown());

        host.returnTo(wizard);
        host.inRange(lock, true);
        // 30 seconds of phone time after the screen resumes give the app room to reach the lock
        // again and show its options.
        Host.idle(30000);

        assertTrue(step(R.id.horizontal_icon).isShown());
        assertTrue(step(R.id.horizontal_icon).isSelected());
    }

    @Test
    public void backOnTheFirstStepLeaves() {
        Lock lock = pairedLock(host, 1, "Front door");
        wizard = (MountingWizardActivity) Host.open(MountingWizardActivity.createIntent(app, lock.address));
        tap(step(R.id.okButton));

        // One OK has already moved past the first step, so this back press returns to it rather
        // than leaving; only the second back press finishes the wizard.
        wizard.onBackPressed();
        Host.idle(1000);
        assertFalse(wizard.isFinishing());
        wizard.onBackPressed();

        assertTrue(wizard.isFinishing());
    }
}
