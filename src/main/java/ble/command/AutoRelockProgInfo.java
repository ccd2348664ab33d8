/*
 * Received auto-relock program typed AUTO_RELOCK_PROG_INFO, decoded from its 7 bytes by
 * AutoRelockCommand.
 */
package ble.command;

public class AutoRelockProgInfo extends AutoRelockCommand implements Command
{
	public AutoRelockProgInfo(final byte[] data)
	{
		super(data);
	}
	
	
	
	@Override
	public CommandType getType()
	{
		return CommandType.AUTO_RELOCK_PROG_INFO;
	}
}
