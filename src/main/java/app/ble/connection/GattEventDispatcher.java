/*
 * Turns Android GATT callbacks into ConnectionCallbacks calls keyed by the remote device address.
 * Each handler first needs a gatt with a device, and otherwise closes the gatt (if present) and
 * logs. Setup follows a chain: a successful connect reports onConnected, and service discovery
 * then looks up the client config descriptor of the command-notify characteristic, reads it and
 * reports ready. The descriptor read enables notifications and reports them, and a version read
 * reports the chip version. After that, notifications arrive through onCharacteristicChanged, and
 * completed writes are reported through onCharacteristicWrite and onDescriptorWrite.
 */
package app.ble.connection;

import ble.gatt.GattUuids;
import firmware.update.FirmwareUtils;
import firmware.update.ResultCode;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

/** GATT callback that forwards GATT events to {@link ConnectionCallbacks}. */
public class GattEventDispatcher extends BluetoothGattCallback {

    /**
     * The receiver of every forwarded event. BleConnectionManager passes itself here.
     */
    private final ConnectionCallbacks callbacks;

    public GattEventDispatcher(ConnectionCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        if (gatt != null && gatt.getDevice() != null) {
            final String deviceId = gatt.getDevice().getAddress();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(this.getClass().getSimpleName(), "Connected device: " + deviceId + " BND=" + gatt.getDevice().getBondState());

                // A connect that reports a non-success status goes to onGattClosed, which closes
                // the handle and queues the device again.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callbacks.onConnected(deviceId, gatt, status);
                } else {
                    callbacks.onGattClosed(deviceId, gatt);
                }
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                Log.d(this.getClass().getSimpleName(), "Connecting device: " + deviceId + " BND=" + gatt.getDevice().getBondState());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                Log.d(this.getClass().getSimpleName(), "Disconnecting device: " + deviceId + " BND=" + gatt.getDevice().getBondState());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(this.getClass().getSimpleName(), "Disconnected device: " + deviceId + " BND=" + gatt.getDevice().getBondState());
                // Closed before the manager is told, so the reference it drops belongs to a handle
                // that is already released.
                gatt.close();
                callbacks.onDeviceDisconnected(deviceId, status);
            } else {
                // Any other state is only logged.
                Log.d(this.getClass().getSimpleName(), "Unhandled connection state change device: " + deviceId + " new state: " + newState);
            }
        } else if (gatt != null) {
            gatt.close();
            Log.d(this.getClass().getSimpleName(), "Unexpected Response on Connection state changed");
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        if (gatt != null && gatt.getDevice() != null) {
            final String deviceId = gatt.getDevice().getAddress();
            Log.d(this.getClass().getSimpleName(), "Service Discovered device: " + deviceId);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                final BluetoothGattDescriptor descriptor = GattUtils.findDescriptor(gatt, GattUuids.commandServiceUuid, GattUuids.commandNotifyUuid, GattUuids.clientConfigUuid);

                // Without the command service, its notify characteristic or its client config
                // descriptor, the link is closed and retried through onGattClosed.
                if (descriptor == null) {
                    callbacks.onGattClosed(deviceId, gatt);
                } else {
                    // Ready is reported as soon as the read is issued, not when it completes.
                    // Notifications are enabled later, when onDescriptorRead sees this descriptor.
                    gatt.readDescriptor(descriptor);
                    callbacks.onConnectionReady(deviceId, gatt, status);
                }
            } else {
                callbacks.onGattClosed(deviceId, gatt);
            }
        } else if (gatt != null) {
            gatt.close();
            Log.d(this.getClass().getSimpleName(), "Unexpected Response on Service Discovered");
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);

        if (gatt != null && gatt.getDevice() != null) {
            final String deviceId = gatt.getDevice().getAddress();
            Log.d(this.getClass().getSimpleName(), "Description read device: " + deviceId);

            callbacks.onDeviceActivity(deviceId);
            // Only the client config descriptor moves setup forward. Reads of other descriptors
            // count as activity only.
            if (GattUuids.clientConfigUuid.equals(descriptor.getUuid())) {
                // Enables notifications on the command notify characteristic once its client config descriptor
                // has been read. The manager then starts the version read.
                gatt.setCharacteristicNotification(GattUtils.findCharacteristic(gatt, GattUuids.commandServiceUuid, GattUuids.commandNotifyUuid), true);
                callbacks.onNotificationsEnabled(deviceId);
            }
        } else if (gatt != null) {
            gatt.close();
            Log.d(this.getClass().getSimpleName(), "Unexpected Response on Descriptor Read");
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

        if (gatt != null && gatt.getDevice() != null) {
            final String deviceId = gatt.getDevice().getAddress();
            Log.d(this.getClass().getSimpleName(), "Description written device: " + deviceId);

            callbacks.onDeviceActivity(deviceId);

            // A client config descriptor read or write is also reported as device activity. A write
            // whose characteristic is the upgrade control counts as a finished upgrade write.
            if (descriptor.getCharacteristic().getUuid().equals(GattUuids.upgradeControlUuid)) {
                callbacks.onWriteCompleted(deviceId);
            }
        } else if (gatt != null) {
            gatt.close();
            Log.d(this.getClass().getSimpleName(), "Unexpected Response on Descriptor Write");
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (gatt != null && gatt.getDevice() != null) {
            final String deviceId = gatt.getDevice().getAddress();
            Log.d(this.getClass().getSimpleName(), "Characteristic written device: " + deviceId + " value=" + FirmwareUtils.bytesToHex(characteristic.getValue()));
            // Writes to the command write characteristic are reported as responses with the value that was written,
            // whatever the status.
            if (characteristic.getUuid().equals(GattUuids.commandWriteUuid)) {
                callbacks.onResponseReceived(deviceId, characteristic.getValue());
            } else if (status == ResultCode.WRITE_SUCCESS.toByte() && (characteristic.getUuid().equals(GattUuids.upgradeControlUuid) || characteristic.getUuid().equals(GattUuids.upgradeDataUuid))) {
                callbacks.onWriteCompleted(deviceId);
            }
        } else if (gatt != null) {
            gatt.close();
            Log.d(this.getClass().getSimpleName(), "Unexpected Response on Characteristic Write");
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        if (gatt != null && gatt.getDevice() != null) {
            final String deviceId = gatt.getDevice().getAddress();
            Log.d(this.getClass().getSimpleName(), "Characteristic read device: " + deviceId);
            callbacks.onDeviceActivity(deviceId);

            // Needs at least 4 bytes. Bytes 2 and 3 are passed as major and minor, widened from
            // signed Java bytes, so 0x81 arrives as -127.
            if (characteristic.getUuid().equals(GattUuids.versionUuid) && characteristic.getValue().length >= 4) {
                callbacks.onVersionRead(deviceId, characteristic.getValue()[2], characteristic.getValue()[3]);
            }
        } else if (gatt != null) {
            gatt.close();
            Log.d(this.getClass().getSimpleName(), "Unexpected Response on Characteristic Read");
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        if (gatt != null && gatt.getDevice() != null &&
            characteristic != null) {
            final String deviceId = gatt.getDevice().getAddress();
            byte[] msg = characteristic.getValue();
            // Only command notify and upgrade control changes are forwarded. Changes on other
            // characteristics are ignored.
            if (characteristic.getUuid().equals(GattUuids.commandNotifyUuid)) {
                Log.d(this.getClass().getSimpleName(), "Characteristic application changed device: " + deviceId + " value=" + FirmwareUtils.bytesToHex(msg));
                callbacks.onApplicationDataChanged(deviceId, msg);
            } else if (characteristic.getUuid().equals(GattUuids.upgradeControlUuid)) {
                Log.d(this.getClass().getSimpleName(), "Characteristic ble chip changed device: " + deviceId + " value=" + FirmwareUtils.bytesToHex(msg));
                callbacks.onChipDataChanged(deviceId, msg);
            }
        } else if (gatt != null) {
            // Also reached when the device is present but the characteristic is null, and that
            // gatt is then closed as well.
            gatt.close();
            Log.d(this.getClass().getSimpleName(), "Unexpected Response on Characteristic Changed");
        }
    }
}
