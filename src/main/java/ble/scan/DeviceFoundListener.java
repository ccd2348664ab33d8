/*
 * Receives each found Bluetooth device together with its RSSI.
 */
package ble.scan;

import android.bluetooth.BluetoothDevice;

public interface DeviceFoundListener {
	void onDeviceFound(BluetoothDevice bluetoothDevice, int rssi);
}
