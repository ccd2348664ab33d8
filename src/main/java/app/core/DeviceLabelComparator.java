package app.core;

import de.eq3.ble.key.android.data.model.keyble.Device;

import java.util.Comparator;

/**
 * Orders devices by label. A null device sorts after a non-null one.
 */
public class DeviceLabelComparator implements Comparator<Device> {

    @Override
    public int compare(Device o1, Device o2) {
        return compareDevices(o1, o2);
    }

    public int compareDevices(Device o1, Device o2) {
        if (o1 == o2) return 0;

        if (o1 == null || o2 == null) return o2 == null ? -1 : 1;

        // A device without a label sorts after one with a label, the same as a null device.
        if (o1.getLabel() == null || o2.getLabel() == null) return o1.getLabel() == o2.getLabel() ? 0 : o2.getLabel() == null ? -1 : 1;

        return o1.getLabel().compareTo(o2.getLabel());
    }
}
