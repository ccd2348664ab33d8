package de.eq3.ble.key.android.data.cache;

import android.content.Context;

import de.eq3.ble.key.android.data.JsonSingleton;
import de.eq3.ble.key.android.data.model.Container;
import de.eq3.ble.key.android.data.model.Origin;
import de.eq3.ble.key.android.data.model.keyble.Device;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This service provides means of saving and updating the container model, storing it to disk and
 * notifying listeners of any change during the model's lifetime.
 * 
 */
public class Persistence {

    /**
     * Guards the container. A thread holding the write lock may also take the read lock, so
     * persist() can run inside update and updateDevice.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();

    private final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();

    /**
     * Located within the app's file system, this file contains an up-to-date container bin.
     */
    private File containerCache;

    // the cached container
    private Container container;

    // lets us stay informed of what is changed
    private Notifier notifier;

    private final Context ctx;

    /**
     * Instantiates a new persistence service and loads its data from the cache file if present.
     * 
     * @param ctx Any application context.
     */
    public Persistence(final Context ctx) {
        this.ctx = ctx;
        // The cache file is container.json in the app's private "data" directory.
        this.containerCache = new File(ctx.getDir("data", Context.MODE_PRIVATE), "container.json");
        this.notifier = new Notifier(ctx);
        // A default container is installed first, so container is never null even when the cache
        // file is missing or unreadable.
        updateContainer(newDefaultContainer(), Origin.SELF);
        load();
    }

    // loads the last container from the cache file; on error the current container is kept
    private void load(final File containerCache) {
        // Any read or parse error is swallowed and the current container stays in place.
        try {
            updateContainer(JsonSingleton.JACKSON.readValue(containerCache, Container.class), Origin.SELF);
        } catch (final Exception e) {
        }
    }

    // instantiates a new container
    private Container newDefaultContainer() {
        return new Container();
    }

    /**
     * Removes a device from the list of cached devices.
     * 
     * @param id The device's unique identifier.
     * @param origin The originator of the change.
     */
    public void deleteDevice(final String id, final Origin origin) {
        writeLock.lock();
        try {
            // An unknown id changes nothing and skips the save and the notification.
            if (!container.getDevices().containsKey(id)) {
                return;
            }
            container.getDevices().remove(id);
            persist();
        } finally {
            writeLock.unlock();
        }
        notifier.notifyDeviceChanged(id, origin);
    }

    /**
     * @return The cached container.
     */
    @Deprecated
    public Container getContainer() {
        return container;
    }

    /**
     * Obtains a cached device corresponding to a unique identifier
     * 
     * @param id The device's unique identifier.
     * @return A device or <code>null</code> if no matching device exists.
     */
    public Device getDevice(final String id) {
        readLock.lock();
        try {
            return container.getDevices().get(id);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * @return A set with all stored devices.
     */
    public Set<Device> getDevices() {
        readLock.lock();
        try {
            // Returns a copy, so callers can iterate without holding the lock.
            final Set<Device> devices = new HashSet<>();
            devices.addAll(container.getDevices().values());
            return devices;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * @return Provides access to the notifier with which you register for cache changes.
     */
    public Notifier getNotifier() {
        return notifier;
    }

    /**
     * @return <code>true</code> if the cache contains any devices.
     */
    public boolean hasDevices() {
        readLock.lock();
        try {
            return !container.getDevices().isEmpty();
        } finally {
            readLock.unlock();
        }
    }

    public void persist() {
        // Runs under the read lock so the container cannot change while it is written out. Write
        // errors are ignored.
        readLock.lock();
        try {
            JsonSingleton.JACKSON.writeValue(containerCache, container);
        } catch (final IOException e) {
        } finally {
            readLock.unlock();
        }

    }

    /**
     * Applies the command to the cached container, persists it and lets the command send its
     * notifications.
     *
     */
    public void update(final PersistenceUpdateCommand command) {
        writeLock.lock();
        try {
            // The command changes the container and the save follows, both under the write lock.
            command.update(this.container);
            persist();
        } finally {
            writeLock.unlock();
        }

        // Sent after the lock is released, so listeners can read the cache straight away.
        command.sendNotifications(notifier);
    }

    public void updateContainer(final Container newContainer, final Origin origin) {

        writeLock.lock();
        try {
            this.container = newContainer;
        } finally {
            writeLock.unlock();
        }

        // Each device is migrated and reported with the given origin. A migrated device is first
        // saved and also reported as SELF.
        for (final Device device : container.getDevices().values()) {
            boolean migrated = device.migrate(this.ctx);
            if (migrated) {
                updateDevice(device, Origin.SELF, true);
            }
            notifier.notifyDeviceChanged(device.getId(), origin);
        }
    }

    /**
     * Updates the cached container with a new instance {@link Device}.
     * 
     * @param newDevice The device which has been updated.
     * @param origin The originator of the change.
     * @param persist Determines if devices are persisted after update.
     */
    public void updateDevice(final Device newDevice, final Origin origin, final boolean persist) {
        // With persist false the device is changed in memory only until a later persist().
        writeLock.lock();
        try {
            container.getDevices().put(newDevice.getId(), newDevice);
            if (persist) {
                persist();
            }
        } finally {
            writeLock.unlock();
        }
        // Sent outside the lock, so listeners can read the new device.
        notifier.notifyDeviceChanged(newDevice.getId(), origin);
    }




    private void load() {
        load(containerCache);
    }

}
