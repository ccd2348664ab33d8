/*
 * Carries mount options to write, typed MOUNT_OPTIONS_SET; MountOptionsCommand handles conversion
 * to and from bytes.
 */
package ble.command;

import de.eq3.ble.key.android.data.model.keyble.MountOptions;

public class MountOptionsSet extends MountOptionsCommand implements Command
{
	public MountOptionsSet(MountOptions mountOptions)
	{
		super(mountOptions);
	}
	
	
	
	@Override
	public CommandType getType()
	{
		return CommandType.MOUNT_OPTIONS_SET;
	}
	
	
	
	public MountOptionsSet(final byte[] data)
	{
		super(data);
	}
}
