/*
 * Keeps the body array it is given and returns that same array from getBytes.
 */
package ble.command;

public abstract class RawCommand implements Command
{
	protected RawCommand(final byte[] data)
	{
		this.data = data;
	}
	
	
	
	@Override
	public byte[] getBytes()
	{
		return data;
	}
	
	
	
	final protected byte[] data;
}
