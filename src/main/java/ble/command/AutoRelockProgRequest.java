/*
 * Request typed AUTO_RELOCK_PROG_REQUEST with an empty body; the byte-array constructor wraps a
 * received body without parsing it.
 */
package ble.command;

public class AutoRelockProgRequest extends RawCommand implements Command
{
	public AutoRelockProgRequest()
	{
		super(new byte[0]);
	}
	
	
	
	@Override
	public CommandType getType()
	{
		return CommandType.AUTO_RELOCK_PROG_REQUEST;
	}
	
	
	
	public AutoRelockProgRequest(final byte[] data)
	{
		super(data);
	}
}
