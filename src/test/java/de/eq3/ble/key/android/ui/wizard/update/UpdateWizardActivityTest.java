/*
 * Runs the update wizard against a paired lock and checks what the lock received and what
 * persistence records afterwards. page() and view() look up the current wizard page in
 * R.id.container each time, since pages replace each other as the update goes on. runToDonePage
 * moves the clock forward until the done page appears, noting the chip page's progress on the way.
 * Each of the three tests (chip image, application update, refused chip image) ends there and
 * reads the final title.
 */
package de.eq3.ble.key.android.ui.wizard.update;

import static host.UserSteps.pair;
import static host.UserSteps.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import ble.command.PairingSet;

import de.eq3.ble.key.android.BluetoothLowEnergyApplication;
import de.eq3.ble.key.android.data.model.keyble.Device;

import host.Host;
import host.Lock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import res.R;
import update.pages.BleChipUpdateFragment;
import update.pages.UpdateDonePage;

@RunWith(RobolectricTestRunner.class)
public class UpdateWizardActivityTest {

    @Rule
    public final Host host = new Host();

    private final BluetoothLowEnergyApplication app = (BluetoothLowEnergyApplication) RuntimeEnvironment.getApplication();

    private UpdateWizardActivity wizard;

    private Fragment page() {
        return wizard.getFragmentManager().findFragmentById(R.id.container);
    }

    private View view(int id) {
        return page().getView().findViewById(id);
    }

    /** Lets the update run to the done page; returns the highest progress the chip page showed. */
    private int runToDonePage() {
        int progress = 0;
        // At most 120 rounds of 500 ms, which is 60 seconds of phone time, ending early once the
        // done page shows; the assertion after the loop fails if it never does.
        for (int i = 0; i < 120 && !(page() instanceof UpdateDonePage); i++) {
            Host.idle(500);
            if (page() instanceof BleChipUpdateFragment) {
                // The progress bar is read only while the chip page is current, and the highest
                // value seen across the rounds is kept.
                progress = Math.max(progress, ((ProgressBar) view(R.id.progress_bar)).getProgress());
            }
        }
        assertTrue(page() instanceof UpdateDonePage);
        return progress;
    }

    private String title() {
        return ((TextView) view(R.id.wizardTitle)).getText().toString();
    }

    private Lock lockWithOldChip() {
        Lock lock = host.lockInRange(5);
        lock.chipMinor = 4;
        pair(lock, "Front door");
        // Pairing is switched off on the lock after pairing, so the check after the second OK
        // shows that the wizard itself switched it back on.
        app.getConnectionManager().sendCommand(lock.address, new PairingSet(false));
        Host.idle(2000);
        wizard = (UpdateWizardActivity) Host.open(UpdateWizardActivity.createIntent(app, lock.address));
        return lock;
    }

    @Test
    public void bleChipUpdateInstallsTheImageOnTheLock() throws Exception {
        Lock lock = lockWithOldChip();

        tap(view(R.id.okButton));
        tap(view(R.id.okButton));
        assertTrue(lock.pairingEnabled);
        tap(view(R.id.okButton));
        int progress = runToDonePage();

        // A positive value shows that the chip page reported progress during the transfer.
        assertTrue(progress > 0);
        byte[] image;
        // The expected image is the whole raw resource, compared byte for byte with what the lock
        // received.
        try (InputStream in = app.getResources().openRawResource(R.raw.firmware_image)) {
            image = in.readAllBytes();
        }
        assertArrayEquals(image, lock.chipImage);
        assertEquals("1.6", app.getPersistence().getDevice(lock.address).getBleChipVersion());
        // Index 5 of update_steps is the title on success; a refused image ends on index 6
        // instead.
        assertEquals(wizard.getResources().getStringArray(R.array.update_steps)[5], title());
        tap(view(R.id.okButton));
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void applicationUpdateSendsEveryRecord() {
        Lock lock = host.lockInRange(6);
        lock.applicationVersion = 0x16;
        pair(lock, "Front door");
        wizard = (UpdateWizardActivity) Host.open(UpdateWizardActivity.createIntent(app, lock.address));

        tap(view(R.id.okButton));
        runToDonePage();

        assertEquals(4, lock.bootloaderRecords.size());
        for (int i = 0; i < 4; i++) {
            // Four records reached the bootloader, and their first bytes count 1 to 4 in the order
            // they were received.
            assertEquals(i + 1, lock.bootloaderRecords.get(i)[0]);
        }
        Device device = app.getPersistence().getDevice(lock.address);
        assertTrue(device.isConnected());
        assertEquals("1.8", device.getApplicationVersion());
        assertEquals(wizard.getResources().getStringArray(R.array.update_steps)[5], title());
    }

    @Test
    public void aRefusedChipImageEndsOnTheErrorTitle() {
        Lock lock = lockWithOldChip();
        // With storageFault set, the lock refuses the chip image.
        lock.storageFault = true;

        tap(view(R.id.okButton));
        tap(view(R.id.okButton));
        tap(view(R.id.okButton));
        runToDonePage();

        // The minor version stays 4, so nothing was installed.
        assertEquals(4, lock.chipMinor);
        assertEquals(wizard.getResources().getStringArray(R.array.update_steps)[6], title());
        assertEquals(wizard.getColor(R.color.error), ((TextView) view(R.id.wizardTitle)).getCurrentTextColor());
    }
}
