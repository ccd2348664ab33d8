/*
 * Adds a lock through the setup wizard as a user would. The wizard opens from the home screen's
 * add-lock menu and runs through the welcome, start, name and help steps to a QR scan step, whose
 * camera is fed a generated frame. scanLock drives that walk and frameShowing builds the frame, so
 * the order of steps is fixed by the number of next() calls. The tests check the outcome in
 * persistence, on the home screen and on the lock: a new lock is paired and listed, an already
 * paired lock stays paired, an empty name is refused, and a lock that refuses pairing leaves
 * nothing stored.
 */
package de.eq3.ble.key.android.ui.wizard.setup;

import static host.UserSteps.dialog;
import static host.UserSteps.dialogMessage;
import static host.UserSteps.pairedLock;
import static host.UserSteps.startAndAccept;
import static host.UserSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import de.eq3.ble.key.android.BluetoothLowEnergyApplication;
import de.eq3.ble.key.android.data.model.keyble.Device;
import de.eq3.ble.key.android.ui.HomeActivity;

import host.Host;
import host.Lock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import res.R;
import wizard.steps.NameEntryFragment;
import wizard.steps.QrScanFragment;

@RunWith(RobolectricTestRunner.class)
public class SetupWizardActivityTest {

    @Rule
    public final Host host = new Host();

    private final BluetoothLowEnergyApplication app = (BluetoothLowEnergyApplication) RuntimeEnvironment.getApplication();

    private static android.app.Fragment step(SetupWizardActivity wizard) {
        // The container holds whichever step is current, so callers fetch it again after every
        // change.
        return wizard.getFragmentManager().findFragmentById(R.id.container);
    }

    private static void next(SetupWizardActivity wizard) {
        tap(step(wizard).getView().findViewById(R.id.okButton));
    }

    private SetupWizardActivity openWizard(HomeActivity home) {
        shadowOf(home).clickMenuItem(R.id.menu_add_lock);
        return (SetupWizardActivity) host.next();
    }

    /** Walks welcome, start, name and help, and shows the lock's card to the camera. */
    private void scanLock(SetupWizardActivity wizard, Lock lock, String name) throws Exception {
        next(wizard);
        next(wizard);
        ((EditText) step(wizard).getView().findViewById(R.id.name_input)).setText(name);
        next(wizard);
        tap(step(wizard).getView().findViewById(R.id.help_icon));
        // dialogMessage dismisses the help dialog, so the next OK reaches the step.
        assertEquals(wizard.getString(R.string.help_message), dialogMessage(wizard));
        next(wizard);

        QrScanFragment scan = (QrScanFragment) step(wizard);
        SurfaceView preview = (SurfaceView) ((ViewGroup) scan.getView().findViewById(R.id.preview_container)).getChildAt(0);
        // the display's part: the preview's surface comes up
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // The fragment's camera is private and is read by reflection; renaming the field makes
        // getDeclaredField throw and the test fail.
        Field cameraField = QrScanFragment.class.getDeclaredField("camera");
        cameraField.setAccessible(true);
        Camera camera = (Camera) cameraField.get(scan);
        // The frame is built at the camera's own preview size, so the fragment decodes it like any
        // of its preview frames.
        shadowOf(camera).invokePreviewCallback(frameShowing(lock.qrText(), camera.getParameters().getPreviewSize()));
        assertTrue(scan.getView().findViewById(R.id.scan_status_text).isShown());
        Host.idle(3000);
    }

    /** A preview frame (its luminance plane) showing the QR code of the given text. */
    private static byte[] frameShowing(String text, Camera.Size size) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // Three halves of the pixel count is the size of an NV21 preview frame. For 640 by 480
        // that is 460800 bytes, of which the first 307200 are luminance. Only those are written
        // below; the chroma part stays zero.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // The frame is indexed row by row; dark modules become 0 and light ones 255, which
                // is stored as the byte -1.
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void addingALockPairsItAndTheMainScreenListsIt() throws Exception {
        HomeActivity home = startAndAccept(host);
        Lock lock = host.lockInRange(3);
        SetupWizardActivity wizard = openWizard(home);

        scanLock(wizard, lock, "Garage");
        Host.idle(3000);
        assertTrue(step(wizard) instanceof wizard.steps.ButtonStepFragment);
        assertEquals("Done", ((TextView) step(wizard).getView().findViewById(R.id.okButton)).getText().toString());
        next(wizard);
        assertTrue(wizard.isFinishing());
        // The home screen gets the wizard's result here, before the test checks its list.
        host.returnResult(home, wizard);

        Device device = app.getPersistence().getDevice(lock.address);
        assertTrue(device.isPaired());
        assertEquals("Garage", device.getLabel());
        assertEquals(1, ((ListView) home.findViewById(R.id.device_list)).getAdapter().getCount());
        Host.idle(8000);
        assertEquals("Garage: locked", ((TextView) home.findViewById(R.id.lock_status)).getText().toString());
    }

    @Test
    public void scanningAPairedLockKeepsIt() throws Exception {
        Lock lock = pairedLock(host, 3, "Garage");
        SetupWizardActivity wizard = openWizard(startAndAccept(host));

        scanLock(wizard, lock, "Garage");
        Host.idle(30000);

        assertEquals(wizard.getString(R.string.already_paired_message), dialogMessage(wizard));
        // The already-paired message was the only dialog: dialogMessage dismissed it, so none is
        // showing any more.
        assertNull(dialog(wizard));
        assertTrue(app.getPersistence().getDevice(lock.address).isPaired());
    }

    @Test
    public void anEmptyNameIsRefused() {
        SetupWizardActivity wizard = openWizard(startAndAccept(host));
        next(wizard);
        next(wizard);

        // This is the third OK, tapped on the name step with the input left empty.
        next(wizard);

        NameEntryFragment nameEntry = (NameEntryFragment) step(wizard);
        String[] titles = wizard.getResources().getStringArray(R.array.setup_titles);
        // The refusal shows as the input's error, whose text is the third string of setup_titles.
        assertEquals(titles[2], ((EditText) nameEntry.getView().findViewById(R.id.name_input)).getError().toString());
    }

    @Test
    public void aRefusedPairingEndsInItsDialog() throws Exception {
        SetupWizardActivity wizard = openWizard(startAndAccept(host));
        Lock lock = host.lockInRange(4);
        // The lock is created with pairing switched off, so it refuses the wizard's request.
        lock.pairingEnabled = false;

        scanLock(wizard, lock, "Garage");
        Host.idle(10000);

        String message = dialogMessage(wizard);
        // The message, which is printed if this check fails, must name the lock's serial.
        assertTrue(message, message.contains(lock.serial));
        assertNull(app.getPersistence().getDevice(lock.address));
        // Nothing is stored, and the app is no longer connected to the lock.
        assertFalse(lock.isConnected());
    }
}
