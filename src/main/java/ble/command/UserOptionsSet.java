/*
 * Packs a user's right type into bits 4-5 and the user id into bits 0-3 of a single byte; the
 * array constructor unpacks the same fields.
 */
package ble.command;

import de.eq3.ble.key.android.data.model.keyble.UserRightType;

public class UserOptionsSet extends RawCommand implements Command
{
	public UserOptionsSet(int userId, UserRightType userRightType)
	{
		super(new byte[1]);
		
		this.userId = userId;
		this.userRightType = userRightType;
		// The new array starts at 0, so OR-ing fills it: right type 2 and user id 5 give 0x20 |
		// 0x05 = 0x25.
		this.data[0] |= (byte)(userRightType.getValue() << 4); 
		this.data[0] |= (byte)(userId & 0x0000000F);
	}
	
	
	
	@Override
	public CommandType getType()
	{
		return CommandType.USER_OPTIONS_SET;
	}
	
	
	
	public UserOptionsSet(final byte[] data)
	{
		super(data);
		
		this.userRightType = UserRightType.getByValue((this.data[0] & 0x00000030) >> 4);
		this.userId = data[0] & 0x0F; // Bit 0-3
	}
		
	
	
	final private UserRightType userRightType;
	final private int userId;
}
