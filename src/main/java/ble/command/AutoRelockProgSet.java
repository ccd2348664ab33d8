/*
 * Carries an auto-relock program to write, typed AUTO_RELOCK_PROG_SET; AutoRelockCommand encodes
 * and decodes its 7-byte body.
 */
package ble.command;

import de.eq3.ble.key.android.data.model.keyble.AutoRelockProg;

public class AutoRelockProgSet extends AutoRelockCommand implements Command
{
	public AutoRelockProgSet(AutoRelockProg autoRelockProg)
	{
		super(autoRelockProg);
	}
	
	
	
	@Override
	public CommandType getType()
	{
		return CommandType.AUTO_RELOCK_PROG_SET;
	}
	
	
	
	public AutoRelockProgSet(final byte[] data)
	{
		super(data);
	}
}
