/*
 * Weekday constants whose mask bit comes from their position, so the enum order has to stay Monday
 * to Sunday.
 */
package de.eq3.ble.key.android.data.model.keyble;

/**
 * Weekdays in the order the lock sends their programs. Each day has its own bit in the day mask
 * of a user program set.
 */
public enum DayOfWeek {
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY,
    SUNDAY;

    public int getSetValue() {
        // MONDAY gives 1, TUESDAY 2, SUNDAY 64; OR-ing several days gives a mask.
        return 1 << ordinal();
    }
}
