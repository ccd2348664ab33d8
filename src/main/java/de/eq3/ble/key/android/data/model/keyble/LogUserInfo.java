/*
 * Codes that say what triggered a logged action, from 0x00 to 0x04. getByValue scans values() in
 * order and returns null for any code it does not know.
 */
package de.eq3.ble.key.android.data.model.keyble;

public enum LogUserInfo {

    UNKNOWN(0x00),
    KEY_TURNED(0x01),
    BUTTON_PRESSED(0x02),
    AUTO_RELOCK(0x03),
    SEE_USER_NUMBER(0x04);

    private final int value;

    LogUserInfo(int value) {
        this.value = value;
    }

    public static LogUserInfo getByValue(final int value) {
        for (LogUserInfo logUserInfo : values()) {
            if (logUserInfo.getValue() == value) {
                return logUserInfo;
            }
        }

        return null;
    }

    public byte getValue() {
        return (byte) this.value;
    }

}
