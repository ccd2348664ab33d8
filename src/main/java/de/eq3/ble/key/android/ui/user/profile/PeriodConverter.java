package de.eq3.ble.key.android.ui.user.profile;

import de.eq3.ble.key.android.data.model.keyble.UserProgDay;
import de.eq3.ble.key.android.data.model.keyble.UserProgTime;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A converter from and to {@link UserProgDay}.
 *
 */
public abstract class PeriodConverter {

    /**
     * Converts a day to a list of periods.
     *
     * @param day
     *            the day.
     * @return the list of periods.
     */
    static List<Period> toPeriods(final UserProgDay day) {
        final List<Period> headPeriods = new LinkedList<>();

        Period period = null;

        // A day that starts in the on state opens its first period at minute 0, and the first used
        // time closes it.
        if (day.isStartState()) {
            period = new Period();
            period.setStartMinute(0);
        }
        for (UserProgTime time : day.getTimes()) {
            final boolean timeUsed = time.isTimeUsed();

            // Used times alternate: one opens a period and the next one closes it.
            if (timeUsed) {
                if (period == null) {
                    // On
                    period = new Period();
                    period.setStartMinute(time.getTimeOfDay());
                } else {
                    period.setEndMinute(time.getTimeOfDay());
                    headPeriods.add(period);
                    period = null;
                }
            } else {
                if (period != null) {
                    // assume the period to end with the end of the day
                    period.setEndMinute(1440);
                    // An open period cut off by an unused time is taken to run to minute 1440.
                    headPeriods.add(period);
                }
                // The first unused time ends the list.
                break;
            }
        }

        return headPeriods;
    }

    /**
     * Serializes a list of periods to a user programmable day.
     *
     * @param periods
     *            the periods.
     * @return the user programmable day.
     */
    public static UserProgDay toUserProgDay(final List<Period> periods) {
        // Six slots hold three on/off pairs. A list of more than three periods writes no times,
        // leaving startState false and six default entries.
        final UserProgTime[] times = new UserProgTime[6];
        boolean startState = false;
        int counter = 0;

        if (periods.size() <= 3) {
            for (Iterator<Period> iterator = periods.iterator(); iterator.hasNext();) {
                final Period period = iterator.next();

                // A period starting at 0 sets the start state instead of using an on slot.
                // Example: 0–480 and 1020–1440 give startState true, then off 480, on 1020, off 0,
                // then three default entries.
                if (period.getStartMinute() == 0) {
                    startState = true;
                } else {
                    // Start On Time.
                    final UserProgTime onTime = new UserProgTime();
                    onTime.setTimeOfDay(period.getStartMinute());
                    onTime.setState(true);
                    times[counter] = onTime;
                    counter++;
                }

                final UserProgTime offTime = new UserProgTime();
                // Minute 1440 is written as time 0.
                if (period.getEndMinute() == 1440) {
                    // hack for end of day -> needs to be 00:00
                    offTime.setTimeOfDay(0);
                } else {
                    offTime.setTimeOfDay(period.getEndMinute());
                }
                offTime.setState(false);
                times[counter] = offTime;
                counter++;
            }
        }
        // Rest with disabled times.
        Arrays.fill(times, counter, 6, new UserProgTime());
        return new UserProgDay(startState, times);
    }

}
