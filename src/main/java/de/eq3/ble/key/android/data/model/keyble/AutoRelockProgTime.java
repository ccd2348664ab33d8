/*
 * Packs one auto-relock entry into a single byte: bit 7 is the state flag and bits 0 to 6 hold the
 * time in steps of 15. For example, the byte 0x85 gives time 5, state true and a time of day of
 * 75.
 */
package de.eq3.ble.key.android.data.model.keyble;

public class AutoRelockProgTime {

    private static final byte STATE_FLAG = (byte)0x80;
    private static final byte TIME_MASK = (byte)0x7f;

    private int time;
    private boolean state;


    public AutoRelockProgTime() {

    }

    public AutoRelockProgTime(byte value) {
        this.time = value & TIME_MASK;
        this.state = (value & ~TIME_MASK) != 0;
    }

    public int getTime() {
        return this.time;
    }

    public int getTimeOfDay() {
        return this.time * 15;
    }

    public byte getValue() {
        // Only the low 7 bits of time survive, so a time of 130 is encoded as 2.
        return (byte) ((this.state ? STATE_FLAG : 0) | (this.time & TIME_MASK));

    }

    public boolean isState() {
        return this.state;
    }

    public boolean isTimeUsed() {
        return this.time != 0;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setTimeOfDay(int timeOfDay) {
        // Integer division truncates, so 80 becomes time 5, and reading it back gives 75.
        this.time = timeOfDay / 15;
    }

}
