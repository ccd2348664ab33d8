/*
 * Log actions, each tied to a code. UNKNOWN is the regular code 0x03, separate from the null that
 * getByValue returns for codes it does not know.
 */
package de.eq3.ble.key.android.data.model.keyble;

public enum LogAction {

    LOCK(0x00),
    UNLOCK(0x01),
    OPEN(0x02),
    UNKNOWN(0x03);

    private final int value;

    LogAction(int value) {
        this.value = value;
    }

    public static LogAction getByValue(final int value) {
        for (LogAction logAction : values()) {
            if (logAction.getValue() == value) {
                return logAction;
            }
        }

        return null;
    }

    public byte getValue() {
        return (byte) this.value;
    }

}
