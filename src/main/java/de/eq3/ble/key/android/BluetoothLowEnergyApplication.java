package de.eq3.ble.key.android;

import app.ble.connection.BleConnectionManager;
import app.core.AppPreferences;

import ble.scan.BleScanner;
import ble.scan.DeviceFoundListener;
import ble.scan.Scanner;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import de.eq3.ble.key.android.data.cache.Persistence;
import de.eq3.ble.key.android.data.cache.PersistenceProvider;

/**
 * Application holding the app-wide Bluetooth adapter, scanner, connection manager, persistence
 * and preferences.
 */
public class BluetoothLowEnergyApplication extends Application implements PersistenceProvider {

    private Scanner scanner;
    private BleConnectionManager connectionManager;

    // initialized just once
    private Persistence persistence;

    private AppPreferences preferences;

    private BluetoothAdapter adapter;

    /**
     * Creates the scanner at most once and hands it to the connection manager, so
     * connectionManager must already exist.
     */
    private void initScanner() {
        if (scanner == null) {
            scanner = new BleScanner(this, adapter);
            connectionManager.setScanner(scanner);
        }
    }

    /**
     * @return the global {@link BleConnectionManager} instance.
     */
    public BleConnectionManager getConnectionManager() {
        return connectionManager;
    }

    /**
     * @return the Bluetooth adapter, or <code>null</code> without Bluetooth hardware.
     */
    public BluetoothAdapter getBluetoothAdapter() {
        return adapter;
    }

    /**
     * @return The application preferences.
     */
    public AppPreferences getPreferences() {
        return preferences;
    }

    /**
     * @return <code>true</code> if bluetooth hardware is available and turned on.
     */
    public boolean isBluetoothEnabled() {
        // The adapter may still be missing if onCreate found none, so it is looked up again here.
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
        // Without an adapter there is no Bluetooth hardware and nothing to enable.
        if (adapter == null) {
            return false;
        }
        initScanner();
        return adapter.isEnabled();
    }

    /**
     * Toggles the scanning mode and starts or stops the {@link #scanner} instance.
     * 
     * @param enable Enables or disables the scanning mode.
     * @param listener The listener waiting to receive scan results.
     */
    public void setScanning(boolean enable, DeviceFoundListener listener) {
        // Without an adapter this call does nothing, not even registering the listener.
        if (adapter != null) {
            initScanner();
            scanner.addListener(listener);
            if (enable) {
                scanner.start();
            } else {
                scanner.stop();
            }
        }
    }

    @Override
    public Persistence getPersistence() {
        return persistence;
    }

    @Override
    public void onCreate() {
        // Persistence and preferences are built first so they exist before anything else is set
        // up.
        persistence = new Persistence(this);
        preferences = new AppPreferences(this);
        if (adapter == null) {
            final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            adapter = manager.getAdapter();
        }

        // Must come before initScanner, which passes the scanner to this manager.
        connectionManager = new BleConnectionManager(this, this);
        if (adapter != null) {
            initScanner();
        }
        super.onCreate();
        
    }

    @Override
    public void onTerminate() {
        setScanning(false, null);
        super.onTerminate();
    }
}
