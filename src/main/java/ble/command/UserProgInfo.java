/*
 * Parses a user's weekly program. Byte 0 is the user id. Then, starting at byte 1, comes one
 * 10-byte UserProgDay for each DayOfWeek value in declaration order, stored in a map keyed by day.
 */
package ble.command;

import de.eq3.ble.key.android.data.model.keyble.DayOfWeek;
import de.eq3.ble.key.android.data.model.keyble.UserProgDay;

import java.util.HashMap;
import java.util.Map;

public class UserProgInfo extends RawCommand implements Command
{
	public UserProgInfo(final byte[] data)
	{
		super(data);
		
		this.userId = data[0];
		
		progByDay = new HashMap< DayOfWeek, UserProgDay>(7);
		
		final DayOfWeek[] weekdays = DayOfWeek.values();
		
		int index = 1;
		
		for (DayOfWeek dayOfWeek : weekdays)
		{
			final byte[] progDay = new byte[10];
			// Each pass advances 10 bytes, so the body needs 1 + 10 bytes per DayOfWeek value.
			System.arraycopy(data, index, progDay, 0, 10);
			index += 10;

			progByDay.put(dayOfWeek, new UserProgDay(progDay));
		}
	}
	
	
	@Override
	public CommandType getType()
	{
		return CommandType.USER_PROG_INFO;
	}
	
	
	public Map< DayOfWeek, UserProgDay > getProgByDay()
	{
		return progByDay;
	}
	
	
	
	final private Map< DayOfWeek, UserProgDay > progByDay;
	final private int userId;
}
