package de.eq3.ble.key.android.data.cache;

import android.content.Intent;
import android.content.IntentFilter;

// represents any change that has been brought upon the model and should be reported to
// interested listeners
public enum BroadcastEvent {
    DEVICE_CHANGED;

    private String getAction() {
        // Gives an action such as
        // "de.eq3.ble.key.android.data.cache.BroadcastEvent#DEVICE_CHANGED", unique per constant.
        return BroadcastEvent.class.getCanonicalName() + "#" + toString();
    }

    public IntentFilter asFilter() {
        return new IntentFilter(getAction());
    }

    public Intent asIntent() {
        return new Intent(getAction());
    }

    public boolean matches(Intent intent) {
        // An intent without an action never matches.
        return getAction().equals(intent.getAction());
    }
}
