/*
 * Keeps one DeviceConnection per device address and moves each one through ConnectionState as scan
 * results and GATT events arrive. connect creates or reuses an entry and marks it
 * CONNECTING_REQUESTED. onDeviceFound attaches the BluetoothDevice, and tryConnect then opens a
 * GATT link, but never while another entry is in CONNECTING. GATT events come in through the
 * GattEventDispatcher built here and move the entry through DISCOVER_SERVICES to
 * CONNECTION_ESTABLISHED. Once notifications are enabled, the chip version is read and a
 * ConnectionRequest is sent, and connectNextRequested picks the next waiting device after each
 * settle. A repeating 10-second check on the main-looper handler drives stalled entries again, and
 * the cached Device's physical-connected flag follows every connect and disconnect.
 */
package app.ble.connection;

import ble.command.CloseConnection;
import ble.command.Command;
import ble.command.ConnectionRequest;
import ble.command.FragmentAck;
import ble.gatt.GattUuids;
import ble.scan.DeviceFoundListener;
import ble.scan.Scanner;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import de.eq3.ble.key.android.data.cache.PersistenceProvider;
import de.eq3.ble.key.android.data.model.Origin;
import de.eq3.ble.key.android.data.model.keyble.Device;
import de.eq3.ble.key.android.data.model.keyble.ErrorCode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Manages BLE connections to multiple devices.
 *
 * <p>This class implements the {@link ConnectionCallbacks} and {@link
 * DeviceFoundListener} interfaces to handle connection state changes, data
 * transfers, and newly discovered devices.
 */
@SuppressWarnings("MagicNumber")
public class BleConnectionManager implements ConnectionCallbacks, DeviceFoundListener {

    /**
     * Passed to connectGatt and to every new DeviceConnection.
     */
    private final Context context;

    /**
     * Bound to the main looper, so every delayed retry, watchdog and the periodic check runs on
     * the main thread, one after another.
     */
    private final Handler handler;

    private final PersistenceProvider persistenceProvider;

    /**
     * One instance is shared by all connectGatt calls. It reports events back to this manager
     * keyed by gatt.getDevice().getAddress(), which matches the keys of connections.
     */
    private final GattEventDispatcher gattCallback;

    /**
     * Reschedules itself at the end of each run, so after the first post in the constructor it
     * repeats every 10000 ms.
     */
    private Runnable periodicCheck;

    /**
     * Keyed by the device address. Entries are added by connect and onDeviceFound and removed only
     * by removeDevice. Every callback ignores addresses that are not present here.
     */
    private Map<String, DeviceConnection> connections = new HashMap<>();

    /**
     * Null until setScanner is called, and every use in this class checks for null first.
     */
    private Scanner scanner;

    /** Constructor. */
    public BleConnectionManager(Context context, PersistenceProvider persistenceProvider) {
        this.context = context;
        this.persistenceProvider = persistenceProvider;
        this.handler = new Handler(context.getMainLooper());
        this.gattCallback = new GattEventDispatcher(this);

        // For each entry, calls cleanupOldDevice first, then calls tryConnect unless the user
        // asked to disconnect. tryConnect acts only in CONNECTING_REQUESTED, DISCOVER_SERVICES and
        // CONNECTING, so for an established entry it can at most restart the scanner.
        periodicCheck = new Runnable() {

            @Override
            public void run() {
                for (final String deviceId : connections.keySet()) {
                    DeviceConnection device = connections.get(deviceId);
                    device.cleanupOldDevice();
                    if (!(device.getState() == ConnectionState.DISCONNECTED ||
                          device.getState() == ConnectionState.DISCONNECTING)) {
                        tryConnect(deviceId);
                    }
                }
                handler.postDelayed(periodicCheck, 10000);
            }
        };
        handler.postDelayed(periodicCheck, 10000);
    }

    /**
     * Loads the device from the cache and marks it as physically disconnected
     */
    private void markPhysicallyDisconnected(String deviceId) {
        // Only devices already in the persistence cache are updated. An address that is not cached
        // is ignored.
        Device device = persistenceProvider.getPersistence().getDevice(deviceId);
        if (device != null) {
            device.setPhysicalConnected(false);
            persistenceProvider.getPersistence().updateDevice(device, Origin.DEVICE, false);
        }
    }

    /**
     * Searches the connections map for a device in the CONNECTING_REQUESTED state, preferring one
     * other than the given device, and attempts to connect to it.
     */
    private void connectNextRequested(String exceptDeviceId) {
        // Chooses a CONNECTING_REQUESTED entry and prefers one other than exceptDeviceId. With A
        // (the excluded one) and B both requested, B is chosen whatever the map order. If only A
        // is requested, A is still chosen, because connectDeviceId keeps the last match and the
        // loop breaks only on a different id.
        String connectDeviceId = null;
        for (final String deviceId : connections.keySet()) {
            DeviceConnection device = connections.get(deviceId);

            if (deviceId != null &&
                device.getState() == ConnectionState.CONNECTING_REQUESTED) {
                connectDeviceId = deviceId;

                // exceptDeviceId must not be null here, or the call throws.
                if (!exceptDeviceId.equals(deviceId)) {
                    break;
                }
            }
        }

        if (connectDeviceId != null) {
            final String connectingDeviceId = connectDeviceId;
            // Posted instead of called directly, so tryConnect runs after the current callback
            // returns, on the handler thread.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    tryConnect(connectingDeviceId);
                }
            });
        }
    }

    /**
     * Attempts to connect to a device using its address. If the device is in the connections map,
     * the necessary actions are performed based on its connection state.
     */
    private synchronized void tryConnect(final String deviceId) {
        // Synchronized on the manager. Addresses not in the map are ignored.
        if (connections.containsKey(deviceId)) {
            final DeviceConnection device = connections.get(deviceId);
            // With no BluetoothDevice yet, scanning is started. onDeviceFound later attaches the
            // device and schedules tryConnect again.
            if (device.getBluetoothDevice() == null && scanner != null) {
                scanner.start();
            }

            if (device.getBluetoothDevice() != null &&
                device.getState() == ConnectionState.CONNECTING_REQUESTED) {
                // A null gatt means no connection attempt is in progress for this entry.
                if (device.getGatt() == null) {
                    Iterator<DeviceConnection> iterator = connections.values().iterator();

                    // only one device may be in the CONNECTING state at a time
                    while (iterator.hasNext()) {
                        DeviceConnection otherDevice = iterator.next();
                        if (otherDevice.getState() == ConnectionState.CONNECTING) {
                            return;
                        }
                    }

                    // autoConnect false asks Android for a direct connection attempt. The outcome
                    // arrives in GattEventDispatcher.onConnectionStateChange.
                    BluetoothGatt gatt = device.getBluetoothDevice().connectGatt(context, false,
                                                                                 gattCallback);
                    // When connectGatt returns null, the state stays CONNECTING_REQUESTED, so the
                    // periodic check or a later connectNextRequested retries it.
                    if (gatt != null) {
                        device.setGatt(gatt);
                        device.setState(ConnectionState.CONNECTING);
                        return;
                    } else {
                        Log.d(this.getClass().getSimpleName(),
                              "Could not connect to device: " + deviceId + " gatt==null");
                        return;
                    }
                } else {
                    // A requested entry that still holds a gatt has a stale handle. onGattClosed
                    // closes it, keeps the entry CONNECTING_REQUESTED and reschedules
                    // connectNextRequested in 200 ms.
                    Log.d(this.getClass().getSimpleName(),
                          "Invalid state, connect in progress to device: " + deviceId);
                    onGattClosed(deviceId, device.getGatt());
                }
            } else if (device.getState() == ConnectionState.DISCOVER_SERVICES) {
                final BluetoothGatt gatt = device.getGatt();
                if (gatt != null) {
                    gatt.discoverServices();

                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            DeviceConnection onRunnableDevice = connections.get(deviceId);
                            if (onRunnableDevice.getState() == ConnectionState.DISCOVER_SERVICES &&
                                onRunnableDevice.getGatt() != null) {
                                Log.d(this.getClass().getSimpleName(),
                                      "Cancel discover services for device: " + deviceId +
                                      " timeout");
                                onGattClosed(deviceId, onRunnableDevice.getGatt());
                            }
                        }
                    }, 5000);
                } else {
                    // Discovery without a gatt cannot continue. The entry is reset to requested
                    // and connectNextRequested picks a device, which may be this same one.
                    device.setState(ConnectionState.CONNECTING_REQUESTED);
                    connectNextRequested(deviceId);
                }
            } else if (device.getState() == ConnectionState.CONNECTING) {
                // A connection is already pending, so no new connectGatt call is made. Only a 7000
                // ms watchdog closes the attempt if it is still CONNECTING by then.
                if (device.getGatt() != null) {
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            DeviceConnection onRunnableDevice = connections.get(deviceId);
                            if (onRunnableDevice.getState() == ConnectionState.CONNECTING &&
                                onRunnableDevice.getGatt() != null) {
                                Log.d(this.getClass().getSimpleName(),
                                      "Cancel connecting for device: " + deviceId + " timeout");
                                onGattClosed(deviceId, onRunnableDevice.getGatt());
                            }
                        }
                    }, 7000);
                } else {
                    device.setState(ConnectionState.CONNECTING_REQUESTED);
                    connectNextRequested(deviceId);
                }
            }
        }
    }

    /**
     * Disconnects a Bluetooth device. If the Bluetooth GATT (Generic Attribute) object is not null,
     * this method logs a disconnect message, disables notifications for any available
     * characteristics related to the device's UUIDs and disconnects the GATT. In any case the
     * state of the device is set to DISCONNECTED and it is marked as physically disconnected.
     */
    private void disconnectDevice(DeviceConnection device) {
        // Turns off notifications on the command-notify and upgrade-control characteristics before
        // the link drops. Each lookup returns null when the service is absent, and that step is
        // then skipped.
        final BluetoothGatt gatt = device.getGatt();
        if (gatt != null) {
            Log.d(this.getClass().getSimpleName(),
                  "Disconnect from device " + device.getDeviceId());

            BluetoothGattCharacteristic chara = GattUtils.findCharacteristic(gatt, GattUuids.commandServiceUuid, GattUuids.commandNotifyUuid);
            if (chara != null) {
                gatt.setCharacteristicNotification(chara, false);
            }

            BluetoothGattCharacteristic ota = GattUtils.findCharacteristic(gatt, GattUuids.upgradeServiceUuid, GattUuids.upgradeControlUuid);
            if (ota != null) {
                gatt.setCharacteristicNotification(ota, false);
            }

            // The gatt is not closed here. GattEventDispatcher closes it when STATE_DISCONNECTED
            // arrives.
            gatt.disconnect();
        }

        // Set before the disconnect callback arrives, so onDeviceDisconnected sees DISCONNECTED
        // and keeps the entry down instead of queuing a reconnect.
        device.setState(ConnectionState.DISCONNECTED);
        markPhysicallyDisconnected(device.getDeviceId());
    }

    /**
     * Sends a command to a connected device. If the device is in the connections map, the command
     * is sent to the corresponding DeviceConnection object.
     */
    public void sendCommand(String deviceId, Command command) {
        // Unknown addresses are dropped silently. Any state check is left to
        // DeviceConnection.sendCommand.
        if (connections.containsKey(deviceId)) {
            connections.get(deviceId).sendCommand(command);
        }
    }

    /** Set scanner */
    public void setScanner(Scanner scanner) {
        this.scanner = scanner;
        // Registers this manager so scan results reach onDeviceFound. scanner must not be null.
        scanner.addListener(this);
    }

    /**
     * Starts the BLE chip upgrade of a device whose connection is established.
     */
    public boolean startFirmwareUpdate(String deviceId) {
        // Returns false for an unknown address or any state other than CONNECTION_ESTABLISHED.
        // Otherwise it returns startUpgrade's result.
        if (connections.containsKey(deviceId)) {
            DeviceConnection device = connections.get(deviceId);
            if (device.getState() == ConnectionState.CONNECTION_ESTABLISHED) {
                return device.startUpgrade();
            }
        }

        return false;
    }

    @Override
    public void onDeviceDisconnected(String deviceId, int status) {
        // The dispatcher has already closed the gatt, so only the reference is dropped here.
        if (connections.containsKey(deviceId)) {
            DeviceConnection device = connections.get(deviceId);
            device.setGatt(null);
            markPhysicallyDisconnected(deviceId);

            // A disconnect the user asked for ends in DISCONNECTED. An unexpected drop is queued
            // for reconnect unless the status is GATT_FAILURE. For example, an established link
            // lost with any other status becomes CONNECTING_REQUESTED and may reconnect within 200
            // ms.
            if (device.getState() == ConnectionState.DISCONNECTING ||
                device.getState() == ConnectionState.DISCONNECTED) {
                device.setState(ConnectionState.DISCONNECTED);
            } else {
                Log.d(this.getClass().getSimpleName(),
                      "The device :" + deviceId + " disconnected with status: " + status +
                      " try reconnect");
                if (status != BluetoothGatt.GATT_FAILURE) {
                    device.setState(ConnectionState.CONNECTING_REQUESTED);
                } else {
                    device.setState(ConnectionState.DISCONNECTED);
                }
            }

            // Delayed 200 ms so the queue moves on after the stack has finished this disconnect.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    connectNextRequested(deviceId);
                }
            }, 200);
        }
    }

    @Override
    public void onConnectionReady(String deviceId, BluetoothGatt gatt, int status) {
        if (connections.containsKey(deviceId)) {
            DeviceConnection device = connections.get(deviceId);
            // Called by the dispatcher after it finds the client config descriptor and issues its
            // read. With this entry no longer CONNECTING or DISCOVER_SERVICES, the next requested
            // device is started.
            device.setState(ConnectionState.CONNECTION_ESTABLISHED);
            connectNextRequested(deviceId);
        }
    }

    @Override
    public void onGattClosed(String deviceId, BluetoothGatt gatt) {
        // close may throw if the handle is already closed. The exception is only logged, so the
        // state cleanup below still runs.
        if (gatt != null) {
            try {
                gatt.close();
            } catch (Exception e) {
                Log.d(this.getClass().getSimpleName(),
                      "Could not close gatt, maybe already closed", e);
            }
        }

        if (connections.containsKey(deviceId)) {
            DeviceConnection device = connections.get(deviceId);
            device.setGatt(null);
            markPhysicallyDisconnected(deviceId);

            // DISCONNECTING finishes as DISCONNECTED, and DISCONNECTED stays as it is. Any other
            // state, such as a failed connect or discovery, becomes CONNECTING_REQUESTED so that
            // it is retried.
            if (device.getState() == ConnectionState.DISCONNECTING) {
                device.setState(ConnectionState.DISCONNECTED);
            } else {
                if (device.getState() != ConnectionState.DISCONNECTED) {
                    device.setState(ConnectionState.CONNECTING_REQUESTED);
                }
            }

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    connectNextRequested(deviceId);
                }
            }, 200);
        }
    }

    @Override
    public void onConnected(final String deviceId, final BluetoothGatt gatt, int status) {
        if (connections.containsKey(deviceId)) {
            // Discovery is started before the state changes. The result goes to
            // GattEventDispatcher.onServicesDiscovered.
            gatt.discoverServices();
            DeviceConnection device = connections.get(deviceId);
            device.setState(ConnectionState.DISCOVER_SERVICES);
        } else {
            // A link to an address not in the map is dropped, and its close follows in the
            // dispatcher's disconnect handling.
            gatt.disconnect();
        }
    }

    @Override
    public void onResponseReceived(String deviceId, byte[] response) {
        if (connections.containsKey(deviceId)) {
            DeviceConnection device = connections.get(deviceId);
            // The bytes are the value just written to the command-write characteristic, as
            // reported by the dispatcher.
            device.onDataWritten(response);
        }
    }

    @Override
    public void onNotificationsEnabled(String deviceId) {
        if (connections.containsKey(deviceId)) {
            DeviceConnection device = connections.get(deviceId);
            // Reads the version characteristic of the upgrade service, and the result comes back
            // through onVersionRead. If the characteristic is missing or the read cannot start,
            // the version is taken as 0.0 so that the connection request is still sent.
            BluetoothGattCharacteristic characteristic = GattUtils.findCharacteristic(device.getGatt(), GattUuids.upgradeServiceUuid, GattUuids.versionUuid);
            if (characteristic == null || !device.getGatt().readCharacteristic(characteristic)) {
                onVersionRead(deviceId, 0, 0);
            }
        }
    }

    @Override
    public void onApplicationDataChanged(String deviceId, byte[] data) {
        if (connections.containsKey(deviceId)) {
            DeviceConnection device = connections.get(deviceId);
            // receive returns true when a fragment needs acknowledging. The ack carries the
            // fragment's first byte, and it is skipped once the gatt is gone.
            if (device.getTransceiver().receive(data, device.getCommandProcessor()) &&
                device.getGatt() != null) {
                device.sendFragmentResponse(new FragmentAck(data[0]));
            }
        }
    }

    @Override
    public void onVersionRead(String deviceId, int majorVer, int minorVer) {
        if (connections.containsKey(deviceId)) {
            DeviceConnection connection = connections.get(deviceId);

            // Used as the user number when the device is not in the persistence cache.
            int userNumber = 255;
            Device device = persistenceProvider.getPersistence().getDevice(deviceId);
            if (device != null) {
                userNumber = device.getUserNumber();
                device.setBleChipMajorVersion(majorVer);
                device.setBleChipMinorVersion(minorVer);
                device.setPhysicalConnected(true);
                // Stores the chip version and marks the device physically connected before the
                // connection request goes out.
                persistenceProvider.getPersistence().updateDevice(device, Origin.DEVICE, false);
            }

            // Sent with the command processor's application nonce, so the processor must be set up
            // for this entry by now.
            sendCommand(deviceId, new ConnectionRequest(userNumber,
                                                        connection.getCommandProcessor().getApplicationNonce()));
        }
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi) {
        // Results without a device or an address are ignored. A found device gets a map entry even
        // if nobody requested it.
        if (device != null && device.getAddress() != null) {
            final String deviceId = device.getAddress();
            DeviceConnection connection;

            if (connections.containsKey(deviceId)) {
                connection = connections.get(deviceId);
            } else {
                connection = new DeviceConnection(context, persistenceProvider, deviceId);
                connections.put(deviceId, connection);
            }

            // Only the first sighting attaches the BluetoothDevice and sets lastFoundTime. Later
            // sightings of the same address leave both unchanged.
            if (connection.getBluetoothDevice() == null) {
                connection.setLastFoundTime(System.currentTimeMillis());
                connection.setBluetoothDevice(device);

                // A device that is waiting to connect gets tryConnect 200 ms later, on the
                // handler.
                if (connection.getState() == ConnectionState.CONNECTING_REQUESTED) {
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            tryConnect(deviceId);
                        }
                    }, 200);
                }
            }

            // Scanning stops once every entry that is not DISCONNECTED has a BluetoothDevice. For
            // example, if A is attached but B is requested and not yet found, scanning goes on.
            boolean stop = true;
            for (DeviceConnection entry : connections.values()) {
                if (entry.getBluetoothDevice() == null &&
                    entry.getState() != ConnectionState.DISCONNECTED) {
                    stop = false;
                }
            }

            if (stop && scanner != null) {
                scanner.stop();
            }
        }
    }

    /**
     * Device activity needs no handling here.
     */
    @Override
    public void onDeviceActivity(String deviceId) {
    }

    @Override
    public void onWriteCompleted(String deviceId) {
        if (connections.containsKey(deviceId)) {
            DeviceConnection device = connections.get(deviceId);
            // Forwards completed upgrade writes to the entry's upgrade logic.
            device.onUpgradeWritten();
        }
    }

    @Override
    public void onChipDataChanged(String deviceId, byte[] data) {
        if (connections.containsKey(deviceId)) {
            DeviceConnection device = connections.get(deviceId);
            // Only the first byte of the upgrade-control notification is passed on.
            device.onUpgradeResponse(data[0]);
        }
    }

    /**
     * Requests a connection to a device using its address. If the device is not in the
     * connections map, it initializes a new DeviceConnection and adds it to the map, then performs
     * the necessary actions based on its connection state.
     */
    public void connect(String deviceId) {
        DeviceConnection device;

        // An entry is created on first use, so pairDevice can rely on it existing afterwards.
        if (connections.containsKey(deviceId)) {
            device = connections.get(deviceId);
        } else {
            device = new DeviceConnection(context, persistenceProvider, deviceId);
            connections.put(deviceId, device);
        }

        if (device.getBluetoothDevice() == null && scanner != null) {
            scanner.start();
        }

        // From DISCONNECTED, the entry is queued and connectNextRequested runs with this address
        // excluded, so another waiting device is started first if there is one.
        if (device.getState() == ConnectionState.DISCONNECTED) {
            device.setState(ConnectionState.CONNECTING_REQUESTED);
            connectNextRequested(deviceId);
        } else if (device.getState() == ConnectionState.DISCONNECTING) {
            // Cancels a pending graceful disconnect: the 7 s runnable in disconnect finds the
            // state changed and does nothing.
            device.setState(ConnectionState.CONNECTION_ESTABLISHED);
        } else {
            Log.d(this.getClass().getSimpleName(), "The connection to device :" + deviceId + " is already in progress");
        }
    }

    public void disconnectAll() {
        // Skips entries that are already down or on their way down.
        for (final String deviceId : connections.keySet()) {
            DeviceConnection device = connections.get(deviceId);
            if (device.getState() != ConnectionState.DISCONNECTED &&
                    device.getState() != ConnectionState.DISCONNECTING) {
                disconnect(deviceId);
            }
        }
    }

    /**
     * Disconnects a device from the Bluetooth connection. If the connection is established, the
     * state is set to DISCONNECTING; if the device is still in that state after 7 seconds, a close
     * connection command is sent and the device is disconnected 0.5 seconds later. Otherwise the
     * device is disconnected immediately.
     */
    public void disconnect(String deviceId) {
        if (connections.containsKey(deviceId)) {
            final DeviceConnection device = connections.get(deviceId);
            if (device.getState() == ConnectionState.CONNECTION_ESTABLISHED) {
                device.setState(ConnectionState.DISCONNECTING);
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Rechecked after 7000 ms because connect may have set the entry back to
                        // CONNECTION_ESTABLISHED meanwhile. CloseConnection goes out first, and
                        // the link is torn down 500 ms later.
                        final DeviceConnection onRunnableDevice = connections.get(deviceId);
                        if (onRunnableDevice.getState() ==
                            ConnectionState.DISCONNECTING) {
                            onRunnableDevice.sendCommand(new CloseConnection());
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    disconnectDevice(onRunnableDevice);
                                }
                            }, 500);
                        }
                    }
                }, 7000);
            } else {
                // In every other state, including a pending connect or discovery, the link is torn
                // down at once.
                disconnectDevice(device);
            }
        }
    }

    /** Disconnects the device immediately unless it is already disconnected. */
    public void forceDisconnect(String deviceId) {
        if (connections.containsKey(deviceId)) {
            DeviceConnection device = connections.get(deviceId);
            // Skips the 7 s grace period and the CloseConnection command that disconnect uses.
            if (device.getState() != ConnectionState.DISCONNECTED) {
                disconnectDevice(device);
            }
        }
    }

    /** Disconnects the device at once and forgets its connection. */
    public void removeDevice(String deviceId) {
        forceDisconnect(deviceId);
        // Disconnects first so notifications are turned off and the cache is updated while the
        // entry still exists. Later GATT callbacks for this address then fail the containsKey
        // checks and are ignored.
        connections.remove(deviceId);
    }

    /**
     * Pairs the Bluetooth device using the card key from its QR code and stores it under the given
     * label. This method first requests a connection to the device with the given address.
     */
    public ErrorCode pairDevice(final String address, byte[] cardKey, String label) {
        // connect guarantees a map entry, so the get below returns non-null. The connection has
        // only been requested at this point, and registerPairing is called on the entry right
        // away.
        connect(address);

        DeviceConnection device = connections.get(address);
        return device.registerPairing(cardKey, label);
    }
}
