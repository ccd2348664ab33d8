/*
 * One-byte auto-relock mode command typed AUTO_RELOCK_SET, with shared instances for the values 0,
 * 1 and 2.
 */
package ble.command;

public class AutoRelockSet extends RawCommand implements Command
{
	/**
	 * getBytes hands out these shared arrays directly, so they must stay unmodified.
	 */
	public static final AutoRelockSet STATE_OFF = new AutoRelockSet(new byte[] { 0x00 });
	public static final AutoRelockSet STATE_ON = new AutoRelockSet(new byte[] { 0x01 });
	public static final AutoRelockSet STATE_TIMED = new AutoRelockSet(new byte[] { 0x02 });
	
	
	
	@Override
	public CommandType getType()
	{
		return CommandType.AUTO_RELOCK_SET;
	}
	
	
	
	public AutoRelockSet(final byte[] data)
	{
		super(data);
	}
}
