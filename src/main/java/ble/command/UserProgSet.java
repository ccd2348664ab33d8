/*
 * Encodes or decodes a 12-byte program write. Byte 0 is the user id and byte 1 a weekday bit set.
 * From byte 2 come the bytes of one UserProgDay that applies to every chosen day. Weekday bits
 * come from each DayOfWeek's getSetValue, OR-ed together when building and tested one by one when
 * parsing.
 */
package ble.command;

import de.eq3.ble.key.android.data.model.keyble.DayOfWeek;
import de.eq3.ble.key.android.data.model.keyble.UserProgDay;

import java.util.HashSet;
import java.util.Set;

public class UserProgSet extends RawCommand implements Command
{
	public UserProgSet(final int userId, final UserProgDay userProgDay, final DayOfWeek... weekdays)
	{
		super(new byte[12]);
		
		this.userId = userId;
		data[0] = (byte)(userId & 0x000000FF);
		
		this.progDay = userProgDay;

		this.weekdays = new HashSet<>();

		// Weekdays
		int setValue = 0;
		// A duplicate day ORs in the same bit and collapses in the set; passing no days leaves
		// byte 1 at 0.
		for (DayOfWeek dayOfWeek : weekdays) {
			setValue |= dayOfWeek.getSetValue();
			this.weekdays.add(dayOfWeek);
		}

		// Day
		data[1] = (byte) (setValue & 0x000000FF);

		byte[] progDayArray = progDay.getBytes();
		System.arraycopy(progDayArray, 0, data, 2, progDayArray.length);
	}
	
	
	
	@Override
	public CommandType getType()
	{
		return CommandType.USER_PROG_SET;
	}
	
		
	
	public UserProgSet(final byte[] data)
	{
		super(data);
		
		this.userId = data[0];
		this.weekdays = new HashSet<>();
		
		final int weekdayValue = data[1];
		
		final DayOfWeek[] days = DayOfWeek.values();
		
		for (DayOfWeek dayOfWeek : days)
		{
			if ( (dayOfWeek.getSetValue() & weekdayValue) != 0)
			{
				weekdays.add(dayOfWeek);
			}
		}
		
		// Everything after the first two bytes goes to UserProgDay, which is 10 bytes for a
		// 12-byte body.
		final byte[] progDayArray = new byte[data.length - 2];
		System.arraycopy(data, 2, progDayArray, 0, progDayArray.length);

		this.progDay = new UserProgDay(progDayArray);
	}
	
	
	
	final private int userId;
	final private UserProgDay progDay;
	final private Set<DayOfWeek> weekdays;
}
