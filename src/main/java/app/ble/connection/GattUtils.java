/*
 * Looks up GATT characteristics and descriptors without throwing: each lookup returns null when
 * the gatt, the service or the characteristic is missing. Callers only need to check the final
 * result.
 */
package app.ble.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/** Helper methods for looking up GATT characteristics and descriptors. */
public abstract class GattUtils {

    public static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid) {
        if (gatt == null) {
            return null;
        }
        final BluetoothGattService service = gatt.getService(serviceUuid);
        if (service == null) {
            return null;
        }
        return service.getCharacteristic(characteristicUuid);
    }

    /**
     * Returns null when the characteristic lookup fails, and otherwise returns getDescriptor's
     * result, which may itself be null.
     */
    public static BluetoothGattDescriptor findDescriptor(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid) {
        final BluetoothGattCharacteristic chara = findCharacteristic(gatt, serviceUuid, characteristicUuid);
        if (chara != null) {
            return chara.getDescriptor(descriptorUuid);
        }
        return null;
    }
}
