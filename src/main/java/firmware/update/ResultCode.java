package firmware.update;

/**
 * This enum provides all possible result objects that the device could return.
 */
public enum ResultCode {

    /**
     * Operation successful
     */
    OK(0x00),
    /**
     * Unsupported command
     */
    UNSUPPORTED_COMMAND(0x01),
    /**
     * Illegal state
     */
    ILLEGAL_STATE(0x02),
    /**
     * Verification failed
     */
    VERIFICATION_FAILED(0x03),
    /**
     * Invalid image
     */
    INVALID_IMAGE(0x04),
    /**
     * Invalid image size
     */
    INVALID_IMAGE_SIZE(0x05),
    /**
     * More data to transmit
     */
    MORE_DATA(0x06),
    /**
     * Invalid application ID
     */
    INVALID_APP_ID(0x07),
    /**
     * Invalid version
     */
    INVALID_VERSION(0x08),
    /**
     * Continue the sending of data chunks
     */
    CONTINUE_SEND_CHUNKS(0x09),

    /**
     * The WRITE_ codes form a second set. WRITE_SUCCESS shares 0x00 with OK, so the byte alone
     * cannot tell them apart.
     */
    WRITE_SUCCESS(0x00),
    WRITE_BAD_ID(0x81),
    WRITE_BAD_MAJOR(0x82),
    WRITE_TOO_MUCH_DATA(0x83),
    WRITE_STATUS_TOO_SHORT(0x84),
    WRITE_STATUS_ABORTED(0x85);

    private final int code;

    ResultCode(int code) {
        this.code = code;
    }

    /**
     * Codes from 0x80 upward become negative bytes, e.g. 0x81 gives -127.
     */
    public byte toByte() {
        return (byte) code;
    }

}
