/*
 * Pairs a weekday with its stored program day. The period list is derived from that program day
 * once, in the constructor, through PeriodConverter. All fields are final, so getPeriods returns
 * the same list object on every call.
 */
package de.eq3.ble.key.android.ui.user.profile;

import de.eq3.ble.key.android.data.model.keyble.DayOfWeek;
import de.eq3.ble.key.android.data.model.keyble.UserProgDay;

import java.util.List;

public class UserProfileDayItem {

    private final DayOfWeek dayOfWeek;
    private final UserProgDay progDay;
    private final List<Period> periods;

    public UserProfileDayItem(DayOfWeek dayOfWeek, UserProgDay progDay) {
        this.dayOfWeek = dayOfWeek;
        this.progDay = progDay;
        periods = PeriodConverter.toPeriods(progDay);
    }

    public DayOfWeek getDayOfWeek() {
        return dayOfWeek;
    }

    public List<Period> getPeriods() {
        return periods;
    }

    public UserProgDay getProgDay() {
        return progDay;
    }
}
