/*
 * Builds a 6-byte body from the local clock at construction time: year minus 2000, month, day,
 * hour, minute and second, one byte each.
 */
package ble.command;

import java.util.Calendar;

public class StatusRequest extends RawCommand implements Command
{
	public StatusRequest()
	{
		super(new byte[6]);
		
		Calendar cal = Calendar.getInstance();
		
		data[0] = (byte)(cal.get(Calendar.YEAR) - 2000);
		// Calendar months start at 0, so adding 1 gives 1-12.
		data[1] = (byte)(cal.get(Calendar.MONTH) + 1);
		data[2] = (byte)(cal.get(Calendar.DAY_OF_MONTH));
		
		data[3] = (byte)(cal.get(Calendar.HOUR_OF_DAY));
		data[4] = (byte)(cal.get(Calendar.MINUTE));
		data[5] = (byte)(cal.get(Calendar.SECOND));
	}
	
	
	
	@Override
	public CommandType getType()
	{
		return CommandType.STATUS_REQUEST;
	}
	
	
	
	public StatusRequest(final byte[] data)
	{
		super(data);
	}
}
