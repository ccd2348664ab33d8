package ble.command;

public class ConnectionInfo extends RawCommand implements Command
{
	public int getUserId()
	{
		return userId;
	}
	
	
	public byte[] getSerialNumber()
	{
		// Returns the internal array, so changes by the caller show here.
		return serialNumber;
	}
	
	
	public int getFlags()
	{
		return flags;
	}
	
	
	public int getMinorVersion() {
		return minorVersion;
	}
	
	
	@Override
	public CommandType getType()
	{
		return CommandType.CONNECTION_INFO;
	}
	
	
	
	public ConnectionInfo(final byte[] data)
	{
		super(data);
		
		// Needs 12 bytes: user id at 0, serial at 1-8, major and minor version at 9-10, flags at
		// 11.
		this.userId = ((int)data[0]) & 0x000000FF;
		
		this.serialNumber = new byte[8];
		System.arraycopy(this.data, 1, serialNumber, 0, serialNumber.length);
		
		this.majorVersion = ((int)data[9]) & 0x000000FF;
		this.minorVersion = ((int)data[10]) & 0x000000FF;
		this.flags = ((int)data[11]) & 0x000000FF;
	}
	
	
	final private int userId;
	final private byte serialNumber[];
	final private int majorVersion;
	final private int minorVersion;
	final private int flags;
}
