/*
 * Decodes the lock's connection info body into a user id, an 8-byte device nonce and three
 * unsigned version bytes. Every value is read once in the constructor, and the getters return the
 * stored fields.
 */
package ble.command;

public class ConnectionInfo extends RawCommand implements Command
{
	public int getUserId()
	{
		return userId;
	}
	
	
	/**
	 * Returns the stored nonce array itself, so callers share it.
	 */
	public byte[] getDeviceNonce()
	{
		return deviceNonce;
	}
	
	
	public int getApplicationVersion()
	{
		return applicationVersion;
	}
	
	
	public int getBootloaderVersion() {
		return bootloaderVersion;
	}
	
	
	@Override
	public CommandType getType()
	{
		return CommandType.CONNECTION_INFO;
	}
	
	
	
	public ConnectionInfo(final byte[] data)
	{
		super(data);
		
		// Needs 12 bytes: user id at 0, device nonce at 1-8, major version at 9, bootloader version
		// at 10, application version at 11.
		this.userId = ((int)data[0]) & 0x000000FF;
		
		this.deviceNonce = new byte[8];
		// The nonce goes into its own new array, so later writes to the body array don't reach it.
		System.arraycopy(this.data, 1, deviceNonce, 0, deviceNonce.length);
		
		this.majorVersion = ((int)data[9]) & 0x000000FF;
		this.bootloaderVersion = ((int)data[10]) & 0x000000FF;
		this.applicationVersion = ((int)data[11]) & 0x000000FF;
	}
	
	
	final private int userId;
	final private byte deviceNonce[];
	final private int majorVersion;
	final private int bootloaderVersion;
	final private int applicationVersion;
}
