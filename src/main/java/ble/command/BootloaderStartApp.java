/*
 * Wraps a start-app body unparsed and tags it BOOTLOADER_START_APP.
 */
package ble.command;

public class BootloaderStartApp extends RawCommand implements Command
{
	public BootloaderStartApp(final byte[] data) {
		super(data);
	}


	@Override
	public CommandType getType()
	{
		return CommandType.BOOTLOADER_START_APP;
	}
}
