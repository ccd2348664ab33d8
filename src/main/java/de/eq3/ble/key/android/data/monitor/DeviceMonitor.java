/*
 * Loader callbacks that reload one device from persistence whenever a device-changed broadcast
 * names its ID. The result is handed to onLoad, or to onNotFoundOrDeleted when the device is
 * missing.
 */
package de.eq3.ble.key.android.data.monitor;

import android.content.Context;
import android.content.Loader;

import de.eq3.ble.key.android.data.cache.BroadcastEvent;
import de.eq3.ble.key.android.data.model.keyble.Device;

public abstract class DeviceMonitor<D extends Device> extends MonitorCallbacks<D> {

    private String deviceID;

    public DeviceMonitor(Context ctx, String deviceID) {
        super(ctx);
        this.deviceID = deviceID;
    }

    @Override
    protected Loader<Container<D>> getMonitor() {
        return new MonitorLoader<D>(ctx, deviceID, BroadcastEvent.DEVICE_CHANGED) {
            @Override
            protected D loadData(String lastId) {
                // The cast is unchecked, so a stored device of another subtype fails only where D
                // is used.
                return (D) DeviceMonitor.this.getPersistence().getDevice(deviceID);
            }
        };
    }
}
