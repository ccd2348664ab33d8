package app.ble.connection;

import android.bluetooth.BluetoothGatt;

/**
 * Callback interface used for notifying about connection events and responding to device activity.
 *
 * <p>Implemented by {@link BleConnectionManager} and invoked by {@link GattEventDispatcher}.
 *
 * @see BleConnectionManager
 * @see GattEventDispatcher
 */
public interface ConnectionCallbacks {

    void onDeviceDisconnected(String deviceId, int status);

    void onConnectionReady(String deviceId, BluetoothGatt gatt, int status);

    void onGattClosed(String deviceId, BluetoothGatt gatt);

    void onConnected(String deviceId, BluetoothGatt gatt, int status);

    void onResponseReceived(String deviceId, byte[] response);

    void onNotificationsEnabled(String deviceId);

    void onApplicationDataChanged(String deviceId, byte[] data);

    void onVersionRead(String deviceId, int majorVer, int minorVer);

    void onDeviceActivity(String deviceId);

    void onWriteCompleted(String deviceId);

    void onChipDataChanged(String deviceId, byte[] data);
}
