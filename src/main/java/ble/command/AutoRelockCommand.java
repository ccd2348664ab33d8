/*
 * Converts between an auto-relock program and a 7-byte body. Byte 0 is the start state (1 or 0)
 * and bytes 1-6 hold one time value each. One constructor builds the body from a program; the
 * other rebuilds the program from received bytes.
 */
package ble.command;

import de.eq3.ble.key.android.data.model.keyble.AutoRelockProg;
import de.eq3.ble.key.android.data.model.keyble.AutoRelockProgTime;

public abstract class AutoRelockCommand extends RawCommand implements Command
{
	public AutoRelockCommand(AutoRelockProg autoRelockProg)
	{
		super(new byte[7]);
		
		this.relockProg = autoRelockProg;

		this.data[0] = (byte)(autoRelockProg.isStartState() ? 1 : 0);
		
		// More than six times would run past the 7-byte array.
		for( int i = 0; i < autoRelockProg.getTimes().length; i++)
		{
			this.data[i + 1] = autoRelockProg.getTimes()[i].getValue();
		}
	}
	
	
	
	public AutoRelockProg getRelockProg()
	{
		return relockProg;
	}
	
	
	
	public AutoRelockCommand(final byte[] data)
	{
		super(data);
		
		// Any nonzero byte counts as the start state being set.
		final boolean startState = data[0] != 0; 
		
		final AutoRelockProgTime[] times = new AutoRelockProgTime[6];
		
		for( int i = 0; i < times.length; i++)
		{
			times[i] = new AutoRelockProgTime(data[i + 1]);
		}
		
		this.relockProg = new AutoRelockProg(startState, times);
	}
	
	
	
	final private AutoRelockProg relockProg;
}
