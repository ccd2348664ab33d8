/*
 * Kinds of Origin; Origin writes the ordinal into a Parcel.
 */
package de.eq3.ble.key.android.data.model;

public enum OriginType {
    INTERNAL
}
