/*
 * Value object pairing an upgrade control-point command with its argument bytes. The public
 * constructors encode the argument and all end in the private one.
 */
package firmware.update;

/**
 * A command for the BLE chip's upgrade control point. The payload is the command's argument in
 * big-endian order: none, the image size (2 bytes) or the image CRC (4 bytes).
 */
public class UpgradeCommand {

    private final FlashCommand flashCommand;
    private final byte[] payload;

    public UpgradeCommand(FlashCommand flashCommand) {
        this(flashCommand, new byte[0]);
    }

    public UpgradeCommand(FlashCommand flashCommand, short size) {
        // High byte first: a size of 0x1234 becomes 12 34.
        this(flashCommand, new byte[] {(byte) (size >> 8), (byte) size});
    }

    /**
     * Overload choice matters: an int argument lands here, so a size has to be passed as a short.
     */
    public UpgradeCommand(FlashCommand flashCommand, int crc) {
        // Most significant byte first: 0x0A0B0C0D becomes 0A 0B 0C 0D.
        this(flashCommand, new byte[] {(byte) (crc >> 24), (byte) (crc >> 16), (byte) (crc >> 8), (byte) crc});
    }

    private UpgradeCommand(FlashCommand flashCommand, byte[] payload) {
        this.flashCommand = flashCommand;
        this.payload = payload;
    }

    public FlashCommand getFlashCommand() {
        return flashCommand;
    }

    public byte[] getPayload() {
        return payload;
    }
}
