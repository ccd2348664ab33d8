/*
 * Checks the two helpers for day periods given in minutes from midnight. PeriodMerger joins
 * overlapping and touching periods in place and sorts them, and PeriodConverter writes at most
 * three periods into a UserProgDay and reads them back.
 */
package de.eq3.ble.key.android.ui.user.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.eq3.ble.key.android.data.model.keyble.UserProgDay;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PeriodRulesTest {

    /**
     * Pairs consecutive values into start and end; an odd count makes the last minutes[i + 1] read
     * past the array.
     */
    private static List<Period> periods(int... minutes) {
        List<Period> periods = new ArrayList<>();
        for (int i = 0; i < minutes.length; i += 2) {
            periods.add(new Period(minutes[i], minutes[i + 1]));
        }
        return periods;
    }

    @Test
    public void mergerJoinsOverlappingAndTouchingPeriodsAndSortsTheRest() {
        List<Period> periods = periods(900, 960, 600, 720, 480, 600, 540, 560, 1000, 1100);

        new PeriodMerger().mergePeriods(periods);

        // 480–600 touches 600–720 and 540–560 lies inside, so all three become 480–720; the other
        // two periods stay apart, sorted by start.
        assertEquals(periods(480, 720, 900, 960, 1000, 1100), periods);
    }

    @Test
    public void converterWritesAtMostThreePeriodsWithDayStartAndEnd() {
        UserProgDay day = PeriodConverter.toUserProgDay(periods(0, 480, 720, 960, 1020, 1440));

        assertTrue(day.isStartState());
        // off 8:00, on 12:00, off 16:00, on 17:00, off at midnight (0), unused
        assertArrayEquals(new byte[] {1, 0x06, 0x08, (byte) 0x90, 0x0C, 0x08, (byte) 0xCC, 0x00, 0x00, 0x00},
                day.getBytes());
        // Reading the written bytes back gives the same three periods, including 1440 as the end
        // of the day.
        assertEquals(periods(0, 480, 720, 960, 1020, 1440), PeriodConverter.toPeriods(new UserProgDay(day.getBytes())));

        UserProgDay tooMany = PeriodConverter.toUserProgDay(periods(60, 120, 180, 240, 300, 360, 420, 480));
        // Four periods are more than a day can hold, so nothing is written: start state false and
        // all ten bytes zero.
        assertFalse(tooMany.isStartState());
        assertArrayEquals(new byte[10], tooMany.getBytes());
    }
}
