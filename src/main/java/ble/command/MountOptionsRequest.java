/*
 * Mount options request typed MOUNT_OPTIONS_REQUEST; built with an empty body or wrapped from
 * received bytes.
 */
package ble.command;

public class MountOptionsRequest extends RawCommand implements Command
{
	public MountOptionsRequest()
	{
		super(new byte[0]);
	}
	
	
	
	
	@Override
	public CommandType getType()
	{
		return CommandType.MOUNT_OPTIONS_REQUEST;
	}

	
	
	public MountOptionsRequest(final byte[] data)
	{
		super(data);
	}
	
	
}
