package firmware.update;

/**
 * This enum provides the possible commands to be sent during the firmware update process.
 */
public enum FlashCommand {

    /**
     * Prepare download command.<br>
     * Defines at start which image will be transmitted.<br>
     * The response contains the result code.
     */
    PREPARE_DOWNLOAD(0x01),
    /**
     * Download command.<br>
     * Sends the firmware data in 20 byte chunks.<br>
     * The response contains the result code.
     */
    DOWNLOAD(0x02),
    /**
     * Verify command.<br>
     * Is used to check the sent firmware before booting into the new firmware part.<br>
     * Expects the image crc and size.<br>
     * The response contains the result code.
     */
    VERIFY(0x03),
    /**
     * Finish command.<br>
     * This command finishes the updated process.<br>
     * The response contains the result code.
     */
    FINISH(0x04),
    /**
     * Get status command.<br>
     * Requests the status of running firmware update process.<br>
     * The response contains the result code.
     */
    GET_STATUS(0x05),
    /**
     * Clear status command.<br>
     * At finish of update, status should be cleared.<br>
     * The response contains the result code.
     */
    CLEAR_STATUS(0x06),
    /**
     * Abort command.<br>
     * If update goes wrong, the update should cancel.<br>
     * The response contains the result code.
     */
    ABORT(0x07);

    /**
     * The value sent on the wire for this command. The constants use 0x01 to 0x07.
     */
    private final int code;

    FlashCommand(int code) {
        this.code = code;
    }

    /**
     * Narrowed to one byte. All command codes fit in 0x01..0x07, so the byte value equals the
     * code.
     */
    public byte toByte() {
        return (byte) code;
    }

}
