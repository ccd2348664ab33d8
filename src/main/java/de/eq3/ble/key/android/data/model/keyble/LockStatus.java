/*
 * Lock states, each tied to a code from 0x00 to 0x04. getByValue scans values() in order and
 * returns null for an unmatched code, so callers must handle null.
 */
package de.eq3.ble.key.android.data.model.keyble;

public enum LockStatus {

    UNKNOWN(0x00),
    MOVING(0x01),
    UNLOCKED(0x02),
    LOCKED(0x03),
    OPENED(0x04);

    private final int value;

    LockStatus(int value) {
        this.value = value;
    }

    public static LockStatus getByValue(final int value) {
        for (LockStatus lockStatus : values()) {
            if (lockStatus.getValue() == value) {
                return lockStatus;
            }
        }

        return null;
    }

    public byte getValue() {
        return (byte) this.value;
    }

}
