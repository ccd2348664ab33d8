/*
 * Decodes a bootloader status body of at least 3 bytes, each read unsigned. Byte 0 is a flag byte
 * tested by four bit masks, byte 1 a device type and byte 2 the bootloader version.
 */
package ble.command;

public class BootloaderStatus extends RawCommand implements Command {

	@Override
	public CommandType getType() {
		return CommandType.BOOTLOADER_STATUS;
	}

	public boolean isUpdateAvailable() {
		return (statusFlags & 0x00000001) != 0;
	}

	public boolean isFirmwareValid() {
		return (statusFlags & 0x00000010) != 0;
	}

	public boolean isBootloaderActive() {
		return (statusFlags & 0x00000008) != 0;
	}

	public boolean isReady() {
		return (statusFlags & 0x00000002) != 0;
	}

	public int getBootloaderVersion()
	{
		return this.bootloaderVersion;
	}
	
	public BootloaderStatus(final byte[] data) {
		super(data);

		// Masking with 0xFF reads the byte unsigned, so 0x90 gives 144 rather than -112.
		statusFlags = ((int) data[0]) & 0x000000FF;

		deviceType = ((int) data[1]) & 0x000000FF;

		bootloaderVersion = ((int) data[2]) & 0x000000FF;
	}

	@Override
	public String toString() {
		return "BootloaderStatusCommand{"
					+ "statusFlags=" + statusFlags
					+ ", deviceTypeCode=" + deviceType
					+ ", bootloaderVersionNumber=" + bootloaderVersion
					+ '}';
	}

	final private int statusFlags;
	final private int deviceType;
	final private int bootloaderVersion;
}
