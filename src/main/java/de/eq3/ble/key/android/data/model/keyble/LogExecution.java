/*
 * Outcome codes of a logged action. getByValue scans values() and returns null for any code other
 * than 0x00 to 0x02.
 */
package de.eq3.ble.key.android.data.model.keyble;

public enum LogExecution {

    OK(0x00),
    REFUSED(0x01),
    FAILED(0x02);

    private final int value;

    LogExecution(int value) {
        this.value = value;
    }

    public static LogExecution getByValue(final int value) {
        for (LogExecution logExecution : values()) {
            if (logExecution.getValue() == value) {
                return logExecution;
            }
        }

        return null;
    }

    public byte getValue() {
        return (byte) this.value;
    }

}
