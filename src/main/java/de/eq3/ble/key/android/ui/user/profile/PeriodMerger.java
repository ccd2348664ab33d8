package de.eq3.ble.key.android.ui.user.profile;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * {@link Period} merger.
 */
public class PeriodMerger {

    /**
     * A comparator for {@link Period}s.
     */
    private class PeriodComparator
            implements Comparator<Period> {

        private int compareNulls(Period period1, Period period2) {
            if (period1 == null && period2 == null) {
                return 0;
            } else if (period1 == null) {
                // Nulls sort after all periods.
                return +1;
            } else {
                return -1;
            }
        }

        /**
         * Compares to periods.
         *
         * @param period1
         *            the first period.
         * @param period2
         *            the second period.
         * @return &gt; 0 if period 1 is bigger than period 2; &lt; 0 if period 1 is smaller than
         * period 2; 0 if both are equal.
         */
        public int comparePeriods(Period period1, Period period2) {
            if (period1 == null || period2 == null) {
                return compareNulls(period1, period2);
            }

            // Minutes stay within the day, so this subtraction cannot overflow.
            final int diff = (period1.getStartMinute() - period2.getStartMinute());
            if (diff == 0) {
                final int diff2 = (period1.getEndMinute() - period2.getEndMinute());
                return diff2;
            }

            return diff;
        }

        @Override
        public int compare(Period o1, Period o2) {
            return comparePeriods(o1, o2);
        }
    }

    private final PeriodComparator periodComparator;

    public PeriodMerger() {
        this.periodComparator = new PeriodComparator();
    }

    /**
     * Merges periods.
     *
     * No need to call {@link #sortPeriods(List)} before.
     *
     * @param periods
     *            the periods to merge.
     */
    public void mergePeriods(List<Period> periods) {
        // Sort the list of periods.
        sortPeriods(periods);

        // Do the merging.
        Period period1 = periods.isEmpty() ? null : periods.get(0);
        // On an empty list period1 stays null and the loop never runs. Sorting first means each
        // period only needs comparing with the last kept one.
        for (int i = 1; i < periods.size(); i++) {
            final Period period2 = periods.get(i);
            // Touching periods are joined too: 480–600, 600–720 and 900–960 become 480–720 and
            // 900–960.
            if (period1.getEndMinute() >= period2.getStartMinute()) {
                // join and delete
                if (period1.getEndMinute() < period2.getEndMinute()) {
                    // period1 is changed in place, so the surviving object keeps its identity in
                    // the list.
                    period1.setEndMinute(period2.getEndMinute());
                }
                // Removal shifts later elements left, so i-- rechecks the same index against the
                // extended period1.
                periods.remove(i);
                // The next period has moved to this index.
                i--;

            } else {
                period1 = period2;
            }
        }
    }

    /**
     * Sorts a list of periods.
     *
     * @param periods
     *            the periods.
     */
    public void sortPeriods(List<Period> periods) {
        Collections.sort(periods, this.periodComparator);
    }
}
