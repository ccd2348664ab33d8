package ble.command;

public class CommandMode extends RawCommand implements Command
{
	/**
	 * Shared single-byte instances for 0, 1 and 2. Their arrays are handed out as-is, so keep them
	 * unmodified.
	 */
	public static final CommandMode MODE_ZERO = new CommandMode( new byte[] { 0x00 });
	public static final CommandMode MODE_ONE = new CommandMode( new byte[] { 0x01 });
	public static final CommandMode MODE_TWO = new CommandMode( new byte[] { 0x02 });
	
	
	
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
