/*
 * Supplies a Persistence; the application class returns the one created in onCreate.
 */
package de.eq3.ble.key.android.data.cache;

public interface PersistenceProvider {

    Persistence getPersistence();
}
