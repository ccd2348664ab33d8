/*
 * Lists the command types with their one-byte wire codes and maps between the two. fromCode turns
 * a received type byte into a constant, getCode gives the byte to send, and isSecured decides from
 * the code alone whether a command goes through SecureChannel. Codes from 0x80 to 0xBF are
 * secured; the lower ones listed travel in the clear.
 */
package ble.command;

/**
 * Command types
 */
public enum CommandType {

    /*0x00 FRAGMENT_ACK */
    FRAGMENT_ACK(0x00),
    /*0x01 ANSWER_WITHOUT_SECURITY */
    ANSWER_WITHOUT_SECURITY(0x01),
    /*0x02 CONNECTION_REQUEST */
    CONNECTION_REQUEST(0x02),
    /*0x03 CONNECTION_INFO */
    CONNECTION_INFO(0x03),
    /*0x04 PAIRING_REQUEST */
    PAIRING_REQUEST(0x04),
    /*0x05 STATUS_CHANGED_NOTIFICATION */
    STATUS_CHANGED_NOTIFICATION(0x05),
    /*0x06 CLOSE_CONNECTION */
    CLOSE_CONNECTION(0x06),
    /*0x10 BOOTLOADER_START_APP */
    BOOTLOADER_START_APP(0x10),
    /*0x11 BOOTLOADER_DATA */
    BOOTLOADER_DATA(0x11),
    /*0x12 BOOTLOADER_STATUS */
    BOOTLOADER_STATUS(0x12),
    /*0x81 ANSWER_WITH_SECURITY */
    ANSWER_WITH_SECURITY(0x81),
    /*0x82 STATUS_REQUEST */
    STATUS_REQUEST(0x82),
    /*0x83 STATUS_INFO */
    STATUS_INFO(0x83),
    /*0x84 MOUNT_OPTIONS_REQUEST */
    MOUNT_OPTIONS_REQUEST(0x84),
    /*0x85 MOUNT_OPTIONS_INFO */
    MOUNT_OPTIONS_INFO(0x85),
    /*0x86 MOUNT_OPTIONS_SET */
    MOUNT_OPTIONS_SET(0x86),
    /*0x87 COMMAND */
    COMMAND(0x87),
    /*0x88 AUTO_RELOCK_SET */
    AUTO_RELOCK_SET(0x88),
    /*0x8A PAIRING_SET */
    PAIRING_SET(0x8A),
    /*0x8B USER_LIST_REQUEST */
    USER_LIST_REQUEST(0x8B),
    /*0x8C USER_LIST_INFO */
    USER_LIST_INFO(0x8C),
    /*0x8D USER_REMOVE */
    USER_REMOVE(0x8D),
    /*0x8E USER_INFO_REQUEST */
    USER_INFO_REQUEST(0x8E),
    /*0x8F USER_INFO */
    USER_INFO(0x8F),
    /*0x90 USER_NAME_SET */
    USER_NAME_SET(0x90),
    /*0x91 USER_OPTIONS_SET */
    USER_OPTIONS_SET(0x91),
    /*0x92 USER_PROG_REQUEST */
    USER_PROG_REQUEST(0x92),
    /*0x93 USER_PROG_INFO */
    USER_PROG_INFO(0x93),
    /*0x94 USER_PROG_SET */
    USER_PROG_SET(0x94),
    /*0x95 AUTO_RELOCK_PROG_REQUEST */
    AUTO_RELOCK_PROG_REQUEST(0x95),
    /*0x96 AUTO_RELOCK_PROG_INFO */
    AUTO_RELOCK_PROG_INFO(0x96),
    /*0x97 AUTO_RELOCK_PROG_SET */
    AUTO_RELOCK_PROG_SET(0x97),
    /*0x98 LOG_REQUEST    */
    LOG_REQUEST(0x98),
    /*0x99 LOG_INFO       */
    LOG_INFO(0x99),
    /*0x9A KEY_BLE_APPLICATION_BOOTLOADER_CALL */
    KEY_BLE_APPLICATION_BOOTLOADER_CALL(0x9A),
    /*0x9B DAYLIGHT_SAVING_TIME_OPTIONS_REQUEST */
    DAYLIGHT_SAVING_TIME_OPTIONS_REQUEST(0x9B),
    /*0x9C DAYLIGHT_SAVING_TIME_OPTIONS_INFO */
    DAYLIGHT_SAVING_TIME_OPTIONS_INFO(0x9C),
    /*0x9D DAYLIGHT_SAVING_TIME_OPTIONS_SET */
    DAYLIGHT_SAVING_TIME_OPTIONS_SET(0x9D),
    /*0x9E FACTORY_RESET */
    FACTORY_RESET(0x9E);

    private final int code;

    CommandType(final int code) {
        this.code = code;
    }

    /**
     * Linear search that returns null for an unknown code. Both sides are compared as signed
     * bytes, so a received 0x81 (-127 as a byte) still matches ANSWER_WITH_SECURITY.
     */
    public static CommandType fromCode(byte code) {
        for (CommandType type : values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return null;
    }

    public byte getCode() {
        return (byte) code;
    }

    /**
     * Secured means the top two bits are 10: 0x87 & 0xC0 = 0x80 is secured, 0x04 & 0xC0 = 0x00 is
     * not, and a code such as 0xC1 would give 0xC0 and not count.
     */
    public boolean isSecured() {
        return (code & 0xC0) == 0x80;
    }
}
