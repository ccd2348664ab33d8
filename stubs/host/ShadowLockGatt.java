package host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the phone's Bluetooth stack on a GATT link to a {@link Lock}: each call the app
 * makes is handed to the lock in range at the link's address, which answers with callbacks posted
 * on the main looper. Links to other addresses keep Robolectric's own behaviour.
 */
@Implements(BluetoothGatt.class)
public class ShadowLockGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt gatt;

    private Lock lock() {
        Lock lock = Host.lockAt(gatt.getDevice().getAddress());
        return lock != null && lock.isConnected() ? lock : null;
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        Lock lock = lock();
        if (lock == null) {
            return super.discoverServices();
        }
        lock.servicesRequested();
        return true;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        Lock lock = lock();
        return lock == null ? super.getServices() : lock.services();
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        Lock lock = lock();
        if (lock == null) {
            return super.getService(uuid);
        }
        for (BluetoothGattService service : lock.services()) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        Lock lock = lock();
        if (lock == null) {
            return super.setCharacteristicNotification(characteristic, enable);
        }
        lock.notificationsSet(characteristic, enable);
        return true;
    }

    @Implementation
    @Override
    protected boolean readDescriptor(BluetoothGattDescriptor descriptor) {
        Lock lock = lock();
        if (lock == null) {
            return super.readDescriptor(descriptor);
        }
        lock.descriptorRead(descriptor);
        return true;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        Lock lock = lock();
        if (lock == null) {
            return super.readCharacteristic(characteristic);
        }
        lock.characteristicRead(characteristic);
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        Lock lock = lock();
        if (lock == null) {
            return super.writeCharacteristic(characteristic);
        }
        lock.characteristicWritten(characteristic);
        // This always returns true, unlike Android, where writeCharacteristic gives false while
        // another GATT operation is still pending.
        return true;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        Lock lock = lock();
        if (lock == null) {
            return super.writeDescriptor(descriptor);
        }
        lock.descriptorWritten(descriptor);
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        Lock lock = lock();
        if (lock == null) {
            super.disconnect();
        } else {
            lock.disconnected();
        }
    }
}
