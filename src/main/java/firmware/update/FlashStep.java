package firmware.update;

/**
 * This enum provides the steps to be done during the firmware update process.
 */
public enum FlashStep {

    /**
     * The starting value. A new FirmwareImage is in this state until setState is called.
     */
    UNKNOWN,
    WRITE_DESCRIPTOR,
    SEND_PREPARE_DOWNLOAD,
    SEND_DOWNLOAD,
    SEND_FIRMWARE,
    SEND_VERIFY

}
