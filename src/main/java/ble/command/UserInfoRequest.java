package ble.command;

public class UserInfoRequest extends RawCommand implements Command
{
	@Override
	public CommandType getType()
	{
		return CommandType.USER_INFO_REQUEST;
	}
	
		
	public UserInfoRequest(final byte[] data)
	{
		super(data);

		// The user id is taken from the first byte of the body.
		this.userId = data[0];
	}
	
	
	
	final private int userId;

}
