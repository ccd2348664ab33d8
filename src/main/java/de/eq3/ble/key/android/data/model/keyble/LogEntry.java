/*
 * Describes one lock log record: date, user info, user number, action and execution result. The
 * fields are final, but the Calendar is stored and returned as the same object. Entries are
 * Comparable by date only, so sorting a list puts undated entries first and then the rest from
 * earliest to latest. equals is not overridden, so two different entries with the same date
 * compare as 0 while still being unequal. That matters for sorted sets, which would keep only one
 * of them.
 */
package de.eq3.ble.key.android.data.model.keyble;

import java.util.Calendar;

public class LogEntry implements Comparable<LogEntry> {

    private final Calendar date;
    private final LogUserInfo userInfo;
    private final int userNumber;
    private final LogAction action;
    private final LogExecution execution;

    /**
     * Arguments are stored without checks. A null date is allowed, and compareTo handles it.
     */
    public LogEntry(Calendar date, LogUserInfo userInfo, int userNumber, LogAction action, LogExecution execution) {
        this.date = date;
        this.userInfo = userInfo;
        this.userNumber = userNumber;
        this.action = action;
        this.execution = execution;
    }

    public LogAction getAction() {
        return this.action;
    }

    public Calendar getDate() {
        return this.date;
    }

    public LogExecution getExecution() {
        return this.execution;
    }

    public LogUserInfo getUserInfo() {
        return this.userInfo;
    }

    public int getUserNumber() {
        return this.userNumber;
    }

    @Override
    public String toString() {
        return "LogEntry{" +
                "date=" + this.date +
                ", userInfo=" + this.userInfo +
                ", userNumber=" + this.userNumber +
                ", action=" + this.action +
                ", execution=" + this.execution +
                '}';
    }

    @Override
    public int compareTo(LogEntry o) {
        // An entry without a date sorts before one with a date, two undated ones compare equal;
        // dated entries compare by Calendar time.
        if (this.date == null) {
            return o.getDate() == null ? 0 : -1;
        } else if (o.getDate() == null) {
            return 1;
        } else {
            return this.date.compareTo(o.getDate());
        }
    }
}
