/*
 * Scans for Bluetooth LE devices named KEY-BLE in low-latency mode for at most the ten seconds
 * ScanTimer allows. Each device and its RSSI are passed to every registered DeviceFoundListener.
 * start arms the timer and then starts the platform scan. When the timer fires, ScanTimer calls
 * stop, which resolves to this class's override and so also stops the platform scan.
 */
package ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BleScanner extends ScanTimer implements Scanner {

	private final BluetoothAdapter adapter;
	private BluetoothLeScanner leScanner;
	private final ScanSettings scanSettings;
	private final List<ScanFilter> scanFilters;
	/**
	 * A set, so adding the same listener object twice still gives one call per result.
	 */
	private Set<DeviceFoundListener> listeners = new HashSet<>();

	public BleScanner(Context context, BluetoothAdapter adapter) {
		super(context);
		this.adapter = adapter;
		// getBluetoothLeScanner gives null while Bluetooth is off, which is why start fetches the
		// scanner again.
		leScanner = adapter.getBluetoothLeScanner();
		scanSettings = new ScanSettings.Builder().setScanMode( ScanSettings.SCAN_MODE_LOW_LATENCY ).build();
		scanFilters = new ArrayList<>();
	    ScanFilter filter1 = new ScanFilter.Builder().setDeviceName("KEY-BLE").build();
		scanFilters.add(filter1);
	}

	public void start() {
		super.start();
		// With the adapter off no scan starts, yet the timer is armed and scanning stays true
		// until the timeout fires.
		if (adapter.isEnabled()) {
			if (leScanner == null) {
				leScanner = adapter.getBluetoothLeScanner();
			}
			leScanner.startScan(this.scanFilters,this.scanSettings,scanCallback);
		}
	}

	public void stop() {
		// stopScan runs only when a scan is flagged, the adapter is on and a scanner was fetched
		// (start() while Bluetooth was off fetches none). The timer is cancelled either way.
		if (scanning && adapter.isEnabled() && leScanner != null) {
			leScanner.stopScan(scanCallback);
		}
		super.stop();
	}

	public void addListener(DeviceFoundListener listener) {
		listeners.add(listener);
	}

	private ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			Log.i("callbackType", String.valueOf(callbackType));
			Log.i("result", result.toString());
			for (Iterator<DeviceFoundListener> iterator = listeners.iterator(); iterator.hasNext();) {
				DeviceFoundListener listener = iterator.next();
				listener.onDeviceFound(result.getDevice(), result.getRssi());
			}
		}
		@Override
		public void onBatchScanResults(List<ScanResult> results)
		{
			// Batched results are passed on one at a time, in list order.
			for (ScanResult r: results) {
				Log.i("ScanResult - Results", r.toString());
				for (Iterator<DeviceFoundListener> iterator = listeners.iterator(); iterator.hasNext();) {
					DeviceFoundListener listener = iterator.next();
					listener.onDeviceFound(r.getDevice(), r.getRssi());
				}
			}
		}

		@Override
		public void onScanFailed(int errorCode)
		{
			// A failure is only logged; scanning stays true until stop is called or the timeout
			// fires.
			Log.e("Scan Failed", "Error Code: " + errorCode);
		}
	};

}
