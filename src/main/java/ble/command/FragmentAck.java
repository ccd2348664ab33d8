/*
 * One-byte acknowledgement carrying a fragment command id; getFragmentNumber drops bit 7.
 */
package ble.command;

public class FragmentAck extends RawCommand implements Command
{
	public FragmentAck(final byte fragmentCommandId)
	{
		super(new byte[1]);
		
		data[0] = fragmentCommandId;
	}
	
	
	
	@Override
	public CommandType getType()
	{
		return CommandType.FRAGMENT_ACK;
	}
	
	
	
	public FragmentAck(final byte[] data)
	{
		super(data);
	}
	
	
	
	public int getFragmentNumber()
	{
		// Keeps the low 7 bits: 0x83 gives 3.
		return (data[0] & 0x7F);
	}
}
