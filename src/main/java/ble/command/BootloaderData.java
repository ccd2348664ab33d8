/*
 * Wraps a bootloader data body unparsed and tags it BOOTLOADER_DATA.
 */
package ble.command;

public class BootloaderData extends RawCommand implements Command
{
	public BootloaderData(final byte[] data) {
		super(data);
	}

	
	@Override
	public CommandType getType()
	{
		return CommandType.BOOTLOADER_DATA;
	}
}
