/*
 * Base for mount-option commands. One constructor takes its body from
 * MountOptions.getMountOptionBytes; the other builds a MountOptions from received bytes. Either
 * way, the body and the parsed object are set together.
 */
package ble.command;

import de.eq3.ble.key.android.data.model.keyble.MountOptions;

public abstract class MountOptionsCommand extends RawCommand implements Command
{
	public MountOptionsCommand(final MountOptions mountOptions)
	{
		super(mountOptions.getMountOptionBytes());

		this.mountOptions = mountOptions;
	}
	
	
	
	public MountOptions getMountOptions() {
		return mountOptions;
	}
	
	
	
	public MountOptionsCommand(final byte[] data)
	{
		super(data);

		this.mountOptions = new MountOptions(data);
	}

	
	
	final private MountOptions mountOptions;
}
