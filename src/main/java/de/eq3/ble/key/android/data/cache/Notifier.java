/*
 * Turns model changes into local broadcasts that carry an event action, the origin and, if given,
 * a device id. Normally each change is broadcast at once. Between beginWithholdingNotifications
 * and fireWithheldNotifications, changes are collected in a set instead, with duplicates merged,
 * and then sent together. The public methods are synchronized on the notifier, so the mode flag
 * and the set switch under one lock.
 */
package de.eq3.ble.key.android.data.cache;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.eq3.ble.key.android.data.model.Origin;

import java.util.HashSet;
import java.util.Set;

/**
 * This class is used by the persistence services to send notifications as regards model changes,
 * each carrying the originator of the change.
 *
 */
public class Notifier {

    /**
     * Extra key for the device identifier; it is only present when an id was given.
     */
    public static final String ID = "ID";

    /**
     * Extra key under which the non-null Origin is stored on every intent.
     */
    public static final String ORIGIN = "origin";

    private LocalBroadcastManager broadcastManager;


    // notifications collected while withholding is active
    private Set<Notif> withheldNotifications;

    // determines if notifications are sent out immediately or stored for later
    private boolean sendNotificationsImmediately;

    /**
     * Starts in immediate mode, so the withheld set stays null until withholding begins.
     */
    Notifier(final Context ctx) {
        this.broadcastManager = LocalBroadcastManager.getInstance(ctx);
        this.sendNotificationsImmediately = true;
    }


    /**
     * Builds the action from the event, so receivers registered with that event's asFilter get the
     * intent; a null id leaves the ID extra out.
     */
    private Intent getIntent(BroadcastEvent event, String id, Origin origin) {
        final Intent intent = event.asIntent();
        intent.putExtra(ORIGIN, origin);
        if (id != null) {
            intent.putExtra(ID, id);
        }
        return intent;
    }

    /**
     * A null origin is logged and replaced by Origin.UNKOWN, so Notif.equals never sees a null
     * origin; only synchronized callers reach this, so the flag and set are read under the lock.
     */
    private void notifyChange(final BroadcastEvent event, final String id, final Origin originator) {
        Origin origin = originator;
        if (originator == null) {
            Log.e(getClass().getSimpleName(), "origin is null");
            origin = Origin.UNKOWN;
        }
        if (sendNotificationsImmediately) {
            broadcastManager.sendBroadcast(getIntent(event, id, origin));
        } else {
            withheldNotifications.add(new Notif(event, id, origin));
        }
    }

    /**
     * A second call before fireWithheldNotifications replaces the set and drops what was collected
     * so far.
     */
    public synchronized void beginWithholdingNotifications() {
        this.withheldNotifications = new HashSet<>();
        this.sendNotificationsImmediately = false;
    }

    /**
     * Must follow beginWithholdingNotifications; immediate mode is restored first, then each
     * collected change is sent once in HashSet order, not the order the changes happened.
     */
    public synchronized void fireWithheldNotifications() {
        sendNotificationsImmediately = true;
        for (final Notif notif : withheldNotifications) {
            broadcastManager.sendBroadcast(notif.toIntent());
        }
        withheldNotifications = null;
    }

    /**
     * Used by the persistence services to notify interested listeners of a device model change.
     * 
     * @param identifier The device's unique identifier.
     * @param origin The originator of the change.
     */
    public synchronized void notifyDeviceChanged(final String identifier, final Origin origin) {
        notifyChange(BroadcastEvent.DEVICE_CHANGED, identifier, origin);
    }

    /**
     * Inner class so that toIntent can reuse the enclosing notifier's getIntent.
     */
    private class Notif {

        private final BroadcastEvent event;

        private final String id;

        private final Origin origin;

        /**
         * Equal when event, origin and id match, so the same device change from the same origin,
         * withheld twice, is broadcast once, while different origins stay separate.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final Notif notif = (Notif) o;

            if (!event.equals(notif.event)) {
                return false;
            }
            if (!origin.equals(notif.origin)) {
                return false;
            }
            return id != null ? id.equals(notif.id) : notif.id == null;

        }

        /**
         * Origin is left out, which still agrees with equals: equal notifications share event and
         * id, so they share a hash.
         */
        @Override
        public int hashCode() {
            int result = event.hashCode();
            result = 31 * result + (id != null ? id.hashCode() : 0);
            return result;
        }

        Intent toIntent() {
            return Notifier.this.getIntent(event, id, origin);
        }

        private Notif(final BroadcastEvent event, final String id, final Origin origin) {
            this.event = event;
            this.id = id;
            this.origin = origin;
        }
    }
}
