/*
 * Background loader that caches its last Container and reloads when a local broadcast of the given
 * event concerns its ID, tagging each result with the origin of that change. Starting delivers any
 * cached result, registers the receiver once, and loads if content changed or nothing is cached.
 * Stopping cancels a running load but keeps the receiver, so broadcasts that arrive while stopped
 * trigger a reload on the next start. Reset clears the cache, the receiver and the last ID.
 */
package de.eq3.ble.key.android.data.monitor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.eq3.ble.key.android.data.cache.BroadcastEvent;
import de.eq3.ble.key.android.data.model.Origin;

abstract class MonitorLoader<DynData> extends AsyncTaskLoader<Container<DynData>> {

    private String id;
    private Container<DynData> data;
    private final BroadcastEvent event;
    private BroadcastReceiver receiver;
    /**
     * ID from the last matching broadcast, passed to loadData; null until a broadcast arrives and
     * again after reset.
     */
    private String lastId;
    private Origin lastOrigin;

    public MonitorLoader(Context ctx, String id, BroadcastEvent event) {
        super(ctx);
        this.id = id;
        this.event = event;
    }

    @Override
    protected void onReset() {
        onStopLoading();

        if (data != null) {
            data = null;
        }

        if (receiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
            receiver = null;
        }
        lastOrigin = Origin.MONITOR;
        lastId = null;
    }

    @Override
    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }
        // Set before loading, so a load started here reports MONITOR even if a broadcast arrived
        // while stopped.
        lastOrigin = Origin.MONITOR;
        if (this.receiver == null) {
            this.receiver = new BroadcastReceiver(){

                @Override
                public void onReceive(Context context, Intent intent) {
                    String id = intent.getStringExtra("ID");
                    // A null loader ID accepts every broadcast of this event.
                    if (MonitorLoader.this.id == null || MonitorLoader.this.id.equals(id)) {
                        MonitorLoader.this.lastOrigin = intent.getParcelableExtra("origin");
                        MonitorLoader.this.lastId = id;
                        onContentChanged();
                    }
                }
            };
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(this.receiver, this.event.asFilter());
        }
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void deliverResult(Container<DynData> data) {
        // Results that arrive after reset are dropped instead of cached.
        if (isReset()) {
            return;
        }
        this.data = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    public Container<DynData> loadInBackground() {
        // Cached by deliverResult on the main thread, so a cancelled load does not refill it.
        return new Container<DynData>(loadData(lastId), lastOrigin);
    }

    protected abstract DynData loadData(String lastId);

}
