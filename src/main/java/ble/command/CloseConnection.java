/*
 * Close request typed CLOSE_CONNECTION; built with an empty body or wrapped from received bytes.
 */
package ble.command;

public class CloseConnection extends RawCommand implements Command
{
	public CloseConnection()
	{
		super(new byte[0]);
	}
	
	
	
	@Override
	public CommandType getType()
	{
		return CommandType.CLOSE_CONNECTION;
	}
	
		
	public CloseConnection(final byte[] data)
	{
		super(data);
	}
}
