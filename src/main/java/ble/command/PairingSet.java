/*
 * One-byte pairing switch typed PAIRING_SET, 1 when enabled and 0 otherwise; the array constructor
 * wraps received bytes as they are.
 */
package ble.command;

public class PairingSet extends RawCommand implements Command
{
	public PairingSet(final boolean enabled)
	{
		super(new byte[1]);
		this.data[0] = (byte)(enabled ? 0x01 : 0x00);
	}
	
	
	
	@Override
	public CommandType getType()
	{
		return CommandType.PAIRING_SET;
	}
	
	
	public PairingSet(final byte[] data)
	{
		super(data);
	}

}
