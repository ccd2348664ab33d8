/*
 * Static formatting helpers for weekday names, hours, AM/PM markers, times of day and day
 * boundaries. Weekday names and the fixed formats use the default locale as it was when the class
 * loaded, while time formatting through formatDate follows the context's settings.
 */
package app.core;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import de.eq3.ble.key.android.data.model.keyble.DayOfWeek;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public abstract class TimeFormat {

    public static final SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE");
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy_MM_dd HH:mm");

    /**
     * Months are zero-based, so 11 is December. Only the weekday of each of these seven
     * consecutive days is used, to produce the localized name.
     */
    private static final GregorianCalendar mondayCalendar = new GregorianCalendar(2016, 11, 5);
    private static final GregorianCalendar tuesdayCalendar = new GregorianCalendar(2016, 11, 6);
    private static final GregorianCalendar wednesdayCalendar = new GregorianCalendar(2016, 11, 7);
    private static final GregorianCalendar thursdayCalendar = new GregorianCalendar(2016, 11, 8);
    private static final GregorianCalendar fridayCalendar = new GregorianCalendar(2016, 11, 9);
    private static final GregorianCalendar saturdayCalendar = new GregorianCalendar(2016, 11, 10);
    private static final GregorianCalendar sundayCalendar = new GregorianCalendar(2016, 11, 11);

    public static String getWeekdayName(Context context, DayOfWeek day) {
        GregorianCalendar calendar = null;

        switch (day) {
            case MONDAY:
                calendar = TimeFormat.mondayCalendar;
                break;
            case TUESDAY:
                calendar = TimeFormat.tuesdayCalendar;
                break;
            case WEDNESDAY:
                calendar = TimeFormat.wednesdayCalendar;
                break;
            case THURSDAY:
                calendar = TimeFormat.thursdayCalendar;
                break;
            case FRIDAY:
                calendar = TimeFormat.fridayCalendar;
                break;
            case SATURDAY:
                calendar = TimeFormat.saturdayCalendar;
                break;
            case SUNDAY:
                calendar = TimeFormat.sundayCalendar;
                break;
        }

        // If no case matched, the calendar stays null and an empty string is returned.
        return calendar == null ? "" : weekdayFormat.format(calendar.getTime());
    }

    public static String formatHour(Context context, int hour) {
        if (!DateFormat.is24HourFormat(context)) {
            // In 12-hour mode, 0 becomes "12", 13 becomes "1", and 12 stays "12", with no padding.
            if (hour == 0) hour = 12;
            else if (hour > 12) hour = hour - 12;
            return String.valueOf(hour);
        } else {
            // In 24-hour mode, 7 becomes "07".
            return String.format("%02d", hour);
        }
    }

    public static String getAmPm(long when) {
        return new SimpleDateFormat("a").format(new Date(when));
    }

    public static Calendar startOfDay(long when) {
        // The start of the day is taken in the default time zone.
        Calendar c = Calendar.getInstance();

        c.setTimeInMillis(when);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c;
    }

    public static Calendar startOfDay(Calendar when) {
        // Only the instant is passed on, so the argument's own time zone is replaced by the
        // default one.
        return startOfDay(when.getTimeInMillis());
    }

    public static String formatDate(Context context, long when) {
        return DateUtils.formatDateTime(context, when, DateUtils.FORMAT_SHOW_TIME);
    }

    public static String formatDateWithPad(Context context, long when) {
        String s = formatDate(context, when);
        // A colon at index 1 means a one-digit hour such as "9:05". A figure space is added so
        // that it lines up with "10:05".
        int dd = s.indexOf(':');
        if (dd == 1) s = '\u2007' + s; //fig space, same as numeric digits
        return s;
    }

    public static Date hourToDate(int hour) {
        // The date stays today's, and milliseconds keep their current value because only the
        // fields below are set.
        Calendar c = new GregorianCalendar(Locale.getDefault());
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c.getTime();
    }

    public static Date minutesToDate(int minutes) {
        Calendar c = new GregorianCalendar(Locale.getDefault());
        // For example, 125 minutes gives 2:05. Values of 1440 or more roll into the next day
        // because the calendar is lenient by default; for instance, 1500 becomes 01:00 tomorrow.
        c.set(Calendar.HOUR_OF_DAY, minutes / 60);
        c.set(Calendar.MINUTE, minutes % 60);
        return c.getTime();
    }
}
