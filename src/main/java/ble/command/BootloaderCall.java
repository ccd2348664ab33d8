/*
 * Bootloader call typed KEY_BLE_APPLICATION_BOOTLOADER_CALL; built with an empty body or wrapped
 * from received bytes.
 */
package ble.command;

public class BootloaderCall extends RawCommand implements Command
{
	public BootloaderCall()
	{
		super(new byte[0]);
	}
	
	
	
	@Override
	public CommandType getType()
	{
		return CommandType.KEY_BLE_APPLICATION_BOOTLOADER_CALL;
	}
	
	
	
	public BootloaderCall(final byte[] data)
	{
		super(data);
	}
}
