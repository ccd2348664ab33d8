/*
 * One-byte request for a user's program; the builder stores the id's low 8 bits and the parser
 * reads byte 0 back unmasked.
 */
package ble.command;

public class UserProgRequest extends RawCommand implements Command
{
	public UserProgRequest(final int userId)
	{
		super(new byte[1]);
		
		this.userId = userId;
		
		data[0] = (byte)(userId & 0x000000FF);
	}
	
	
	@Override
	public CommandType getType()
	{
		return CommandType.USER_PROG_REQUEST;
	}
	
	
	
	public UserProgRequest(final byte[] data)
	{
		super(data);
		
		this.userId = data[0];
	}
	
	
	
	private final int userId;
}
