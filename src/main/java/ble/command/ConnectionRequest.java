package ble.command;

public class ConnectionRequest extends RawCommand implements Command
{
	public ConnectionRequest(final int userId, final byte[] clientKey)
	{
		// The body is the user id byte followed by the client key. Parsing assumes an 8-byte key,
		// so 9 bytes.
		super(new byte[1 + clientKey.length]);
		
		this.userId = userId;
		this.data[0] = (byte)(userId & 0x000000FF);
		
		this.clientKey = clientKey;
		System.arraycopy(clientKey, 0, this.data, 1, clientKey.length);
	}
	
	
	
	@Override
	public CommandType getType()
	{
		return CommandType.CONNECTION_REQUEST;
	}
	
	
	
	public ConnectionRequest(final byte[] data)
	{
		super(data);
		this.userId = data[0];
		this.clientKey = new byte[8];
		System.arraycopy(this.data, 1, this.clientKey, 0, this.clientKey.length);
	}
	
	
	
	final private int userId;
	final private byte clientKey[];
}
