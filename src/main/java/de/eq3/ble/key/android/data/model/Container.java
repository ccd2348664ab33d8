package de.eq3.ble.key.android.data.model;

import de.eq3.ble.key.android.data.model.keyble.Device;

import java.util.HashMap;
import java.util.Map;

/**
 * This entity-class represent the top-level, the root-node to access all relevant information of an instance.
 *
 * <p> Curret, the content of this class will be storage and redered from and to a JSON-structure </p>
 */
public class Container {

    /**
     * Starts empty; getDevices hands out this same map, so devices are added and removed through
     * it.
     */
    public Container() {
        this.devices = new HashMap<>();
    }

    private final Map<String, Device> devices;

    public Map<String, Device> getDevices() {
        return this.devices;
    }

}
