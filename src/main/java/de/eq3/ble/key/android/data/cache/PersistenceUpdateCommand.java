/*
 * Persistence.update calls update under its write lock, then sendNotifications after unlocking.
 */
package de.eq3.ble.key.android.data.cache;

import de.eq3.ble.key.android.data.model.Container;

public interface PersistenceUpdateCommand {

    void update(Container container);

    void sendNotifications(Notifier notifier);

}
