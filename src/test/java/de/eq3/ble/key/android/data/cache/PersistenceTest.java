/*
 * Tests that stored devices outlive the Persistence instance that wrote them, and that a
 * DeviceMonitor on one device id hears its first load and a later update. The first test reads
 * through new Persistence objects, so a different instance has to find the data. The second uses
 * the application's shared Persistence, so the monitor watches the same store the update goes to.
 */
package de.eq3.ble.key.android.data.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;

import de.eq3.ble.key.android.data.model.Origin;
import de.eq3.ble.key.android.data.model.keyble.Device;
import de.eq3.ble.key.android.data.monitor.DeviceMonitor;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {

    @Rule
    public final Host host = new Host();

    /**
     * Minimal paired device with id, label and model version 1, enough to be stored and read back.
     */
    private static Device device(String id, String label) {
        Device device = new Device();
        device.setId(id);
        device.setLabel(label);
        device.setModelVersion(1);
        device.setPaired(true);
        return device;
    }

    @Test
    public void storedDeviceIsReadBackAfterARestartAndDeletedForGood() {
        Application app = RuntimeEnvironment.getApplication();
        Persistence persistence = new Persistence(app);
        persistence.updateDevice(device("00:1A:22:0A:0B:0C", "Front door"), Origin.SELF, true);

        Device stored = new Persistence(app).getDevice("00:1A:22:0A:0B:0C");
        assertEquals("Front door", stored.getLabel());
        assertEquals(true, stored.isPaired());

        persistence.deleteDevice("00:1A:22:0A:0B:0C", Origin.SELF);
        // Deleting through the first instance also removes the device for a new one.
        assertNull(new Persistence(app).getDevice("00:1A:22:0A:0B:0C"));
    }

    @Test
    public void deviceMonitorHearsAChangeOfItsDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // The application doubles as PersistenceProvider; its Persistence lets the monitor and the
        // update share one store.
        Persistence persistence = ((PersistenceProvider) app).getPersistence();
        persistence.updateDevice(device("00:1A:22:0A:0B:0C", "Front door"), Origin.SELF, false);
        final List<String> labels = new ArrayList<>();
        Activity activity = Robolectric.setupActivity(Activity.class);
        activity.getLoaderManager().initLoader(0, null, new DeviceMonitor<Device>(app, "00:1A:22:0A:0B:0C") {
            @Override
            public void onLoad(Device device, Origin origin) {
                labels.add(device.getLabel());
            }
        });
        // Lets the loader deliver the initial load before the change is made.
        Host.idle(100);

        // Same id, new label, marked as coming from the device; the monitor has to report it as a
        // second load.
        persistence.updateDevice(device("00:1A:22:0A:0B:0C", "Back door"), Origin.DEVICE, false);
        Host.idle(100);

        // Exactly two loads, in order: one for the initial state, one for the update.
        assertEquals(List.of("Front door", "Back door"), labels);
    }

}
