/*
 * User list request typed USER_LIST_REQUEST; built with an empty body or wrapped from received
 * bytes.
 */
package ble.command;

public class UserListRequest extends RawCommand implements Command
{
	public UserListRequest()
	{
		super(new byte[0]);
	}
	
	
	
	@Override
	public CommandType getType()
	{
		return CommandType.USER_LIST_REQUEST;
	}

	
	
	public UserListRequest(final byte[] data)
	{
		super(data);
	}
}
