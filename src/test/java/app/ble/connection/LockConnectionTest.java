/*
 * Drives the connection manager against locks simulated by the Host rule, advancing the main
 * looper by whole seconds to let connection steps run. Every test but the wrong-key one starts
 * from pairedLock, which pairs with the lock's card key and a label, then waits three seconds. The
 * tests compare the stored Device, read from persistence by the lock's address, with the simulated
 * lock's state. They cover pairing data, disconnect timing, lock status and log, the user list and
 * a refused pairing.
 */
package app.ble.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import ble.command.CommandMode;
import ble.command.UserListRequest;

import de.eq3.ble.key.android.BluetoothLowEnergyApplication;
import de.eq3.ble.key.android.data.model.keyble.Device;
import de.eq3.ble.key.android.data.model.keyble.ErrorCode;
import de.eq3.ble.key.android.data.model.keyble.LockStatus;
import de.eq3.ble.key.android.data.model.keyble.UserRightType;

import host.Host;
import host.Lock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LockConnectionTest {

    @Rule
    public final Host host = new Host();

    private final BluetoothLowEnergyApplication app = (BluetoothLowEnergyApplication) RuntimeEnvironment.getApplication();
    private final BleConnectionManager manager = app.getConnectionManager();

    /**
     * Runs queued main-looper work through the given number of seconds of simulated time.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private Device device(Lock lock) {
        return app.getPersistence().getDevice(lock.address);
    }

    private Lock pairedLock() {
        Lock lock = host.lockInRange(1);
        // pairDevice has to accept the request up front; the pairing itself completes during the
        // following idle.
        assertEquals(ErrorCode.NO_ERROR, manager.pairDevice(lock.address, lock.cardKey, "Front door"));
        idle(3);
        return lock;
    }

    @Test
    public void pairingStoresTheLockWithItsKeyAndNamesTheUserOnTheLock() {
        Lock lock = pairedLock();

        Device device = device(lock);
        assertTrue(device.isPaired());
        assertTrue(device.isConnected());
        assertEquals("Front door", device.getLabel());
        assertEquals(0, device.getUserNumber());
        // Pairing takes user slot 0 with master rights.
        assertEquals(UserRightType.MASTER_RIGHTS, device.getOwnUserType());
        assertTrue(device.isFirstUser());
        assertTrue(device.isAutoConnect());
        assertEquals(LockStatus.LOCKED, device.getLockStatus());
        assertNotNull(device.getPairKey());
        // The key kept on the phone differs from the one the lock stores for slot 0. The user name
        // on the lock is the phone model, not the label.
        assertFalse(java.util.Arrays.equals(lock.users[0].key, device.getPairKey()));
        assertEquals(Build.MODEL, lock.users[0].name);
        assertEquals("1.2", device.getBootloaderVersion());
    }

    @Test
    public void gracefulDisconnectClosesTheSessionAndReconnectUsesTheStoredKey() {
        Lock lock = pairedLock();

        manager.disconnect(lock.address);
        // The lock still sees the link after six seconds and loses it by eight, so the disconnect
        // is not immediate.
        idle(6);
        assertTrue(lock.isConnected());
        idle(2);
        assertFalse(lock.isConnected());
        assertFalse(device(lock).isConnected());

        // Reconnecting without a new pairing brings back master rights, using only the key saved
        // at pairing.
        manager.connect(lock.address);
        idle(2);
        assertTrue(device(lock).isConnected());
        assertEquals(UserRightType.MASTER_RIGHTS, device(lock).getOwnUserType());
    }

    @Test
    public void lockAndUnlockChangeTheLocksStatusAndAreLogged() {
        Lock lock = pairedLock();

        manager.sendCommand(lock.address, CommandMode.UNLOCK);
        idle(1);
        assertEquals(LockStatus.UNLOCKED, device(lock).getLockStatus());
        manager.sendCommand(lock.address, CommandMode.LOCK);
        idle(1);
        assertEquals(LockStatus.LOCKED, device(lock).getLockStatus());

        // The app's stored status and the simulated lock agree, and the two commands left two log
        // entries on the lock.
        assertEquals(Lock.LOCKED, lock.lockStatus);
        assertEquals(2, lock.log.size());
        assertEquals(0x10, lock.log.get(0)[6]);
    }

    @Test
    public void userListHoldsEveryUserSlot() {
        Lock lock = pairedLock();
        // Fills slot 3 by hand, so the list has a second user with timer rights to report.
        lock.users[3].key = new byte[16];
        lock.users[3].name = "Anna";
        lock.users[3].rights = Lock.TIMER_RIGHTS;

        manager.sendCommand(lock.address, new UserListRequest());
        idle(1);

        Device device = device(lock);
        // All eight slots come back, used or not; slot 5 was never filled and is reported as
        // deleted.
        assertEquals(8, device.getUserInfos().size());
        assertEquals(Build.MODEL, device.getUserInfos().get(0).getUserName());
        assertEquals("Anna", device.getUserInfos().get(3).getUserName());
        assertEquals(UserRightType.TIMER_DEPENDENT_COMMAND_RIGHTS, device.getUserInfos().get(3).getUserRightType());
        assertFalse(device.getUserInfos().get(3).isDeleted());
        assertTrue(device.getUserInfos().get(5).isDeleted());
    }

    @Test
    public void pairingWithAWrongCardKeyIsRefused() {
        Lock lock = host.lockInRange(2);
        byte[] wrongKey = lock.cardKey.clone();
        // Flipping a single bit is enough to make the card key wrong.
        wrongKey[0] ^= 1;

        manager.pairDevice(lock.address, wrongKey, "Front door");
        idle(3);

        // A Device entry exists even for the failed pairing and carries the error code, while the
        // lock's slot 0 stays without a key.
        Device device = device(lock);
        assertEquals(ErrorCode.WRONG_CARD_KEY_OR_PAIRING_NOT_ENABLED, device.getErrorCode());
        assertFalse(device.isPaired());
        assertNull(lock.users[0].key);
    }
}
