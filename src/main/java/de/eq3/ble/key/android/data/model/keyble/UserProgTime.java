/*
 * One program switching point: a state flag and a time stored in steps of five, where time 0 marks
 * an unused slot.
 */
package de.eq3.ble.key.android.data.model.keyble;

public class UserProgTime {
    private int time;
    private boolean state;

    public UserProgTime() {
    }

    public UserProgTime(boolean state, int time) {
        this.time = time;
        this.state = state;
    }

    public int getTime() {
        return time;
    }

    public int getTimeOfDay() {
        return time * 5;
    }

    public boolean isState() {
        return state;
    }

    public boolean isTimeUsed() {
        return time != 0;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setTimeOfDay(int timeOfDay) {
        // Integer division drops the remainder, so 503 stores 100, which reads back as 500.
        this.time = timeOfDay / 5;
    }
}
