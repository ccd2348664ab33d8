/*
 * One-byte user removal: the builder keeps only the id's low 4 bits, so an id of 21 is sent as 5,
 * and the parser reads the whole byte unsigned.
 */
package ble.command;

public class UserRemove extends RawCommand implements Command
{
	public UserRemove(int userId) {
		super(new byte[1]);
		
		this.userId = userId;
		data[0] = (byte)(userId & 0x0000000F);
	}
	
	
	@Override
	public CommandType getType()
	{
		return CommandType.USER_REMOVE;
	}
	
	
		
	public UserRemove(final byte[] data)
	{
		super(data);

		this.userId = data[0] & 0x000000FF;
	}
	
	
	
	final private int userId;
}
