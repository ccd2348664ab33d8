package de.eq3.ble.key.android.data;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * Provides an instance of the {@link ObjectMapper} singleton to be used when transforming
 * de-/serializable models to json and vice versa.
 * 
 */
public class JsonSingleton {

    /**
     * Access to this mapper instance is suited for threaded environments.
     */
    public static final ObjectMapper JACKSON = new ObjectMapper();

    static {
        // The registered module is empty.
        final SimpleModule module = new SimpleModule();
        // Lets cache files holding fields that the models lack still load instead of failing.
        JACKSON.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        JACKSON.registerModule(module);
    }
}
