package ble.command;

public class ConnectionRequest extends RawCommand implements Command
{
	public ConnectionRequest(final int userId, final byte[] applicationNonce)
	{
		// The body is the user id byte followed by the application nonce. Parsing assumes an
		// 8-byte nonce, so 9 bytes.
		super(new byte[1 + applicationNonce.length]);
		
		this.userId = userId;
		this.data[0] = (byte)(userId & 0x000000FF);
		
		this.applicationNonce = applicationNonce;
		System.arraycopy(applicationNonce, 0, this.data, 1, applicationNonce.length);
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
		this.applicationNonce = new byte[8];
		System.arraycopy(this.data, 1, this.applicationNonce, 0, this.applicationNonce.length);
	}
	
	
	
	final private int userId;
	final private byte applicationNonce[];
}
