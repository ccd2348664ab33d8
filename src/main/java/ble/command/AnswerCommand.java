/*
 * Wraps an answer whose first byte holds flags, which two bit masks read.
 */
package ble.command;

public abstract class AnswerCommand extends RawCommand implements Command
{
	public boolean isEnabled()
	{
		return (this.flags & 0x80) == 0;
	}
	
	
	public boolean isValid()
	{
		// Needs bit 0 set and bit 7 clear: 0x01 passes, 0x81 fails.
		return (this.flags & 0x81) == 1;
	}
	

	public AnswerCommand(final byte[] data)
	{
		super(data);
	}


	final private byte flags = data[0];
}
