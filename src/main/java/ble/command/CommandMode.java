package ble.command;

public class CommandMode extends RawCommand implements Command
{
	/**
	 * Shared single-byte instances for lock (0), unlock (1) and open (2). Their arrays are handed
	 * out as-is, so keep them unmodified.
	 */
	public static final CommandMode LOCK = new CommandMode( new byte[] { 0x00 });
	public static final CommandMode UNLOCK = new CommandMode( new byte[] { 0x01 });
	public static final CommandMode OPEN = new CommandMode( new byte[] { 0x02 });
	
	
	
	@Override
	public CommandType getType()
	{
		return CommandType.COMMAND;
	}
	
	
	
	public CommandMode(final byte[] data)
	{
		super(data);
	}

}
