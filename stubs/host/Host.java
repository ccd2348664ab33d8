package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone around the app under Robolectric: Bluetooth switched on, the permissions the app asks
 * the user for granted, the key store stand-in installed and the lock stand-ins in range. A test
 * rule, and the start command's setup; the shadows it relies on are named in
 * robolectric.properties.
 */
public class Host extends ExternalResource {

    static final List<Lock> locks = new ArrayList<>();

    static Lock lockAt(String address) {
        for (Lock lock : locks) {
            if (lock.address.equals(address)) {
                return lock;
            }
        }
        return null;
    }

    @Override
    protected void before() {
        locks.clear();
        KeyStoreStandIn.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Override
    protected void after() {
        locks.clear();
        KeyStoreStandIn.uninstall();
    }

    /** Puts a new lock in range; the seed makes its address, card key and serial number. */
    public Lock lockInRange(long seed) {
        Lock lock = new Lock(seed);
        locks.add(lock);
        return lock;
    }
}
