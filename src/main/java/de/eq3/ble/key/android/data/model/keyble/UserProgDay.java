/*
 * Holds one day's program as a start state and up to six switching times, and converts it to and
 * from a fixed 10-byte layout. Byte 0 is the start state. Bytes 1 to 9 hold three groups of three
 * bytes, and each group packs two 12-bit entries whose bit 0x800 is the state and whose low 11
 * bits are the time.
 */
package de.eq3.ble.key.android.data.model.keyble;

public class UserProgDay {
    private static final int TIME_MASK = 0x7ff;
    private static final int STATE_FLAG = 0x800;

    private boolean startState;
    private UserProgTime[] times;

    public UserProgDay(boolean startState, UserProgTime[] times) {
        this.startState = startState;
        this.times = times;
    }

    public byte[] getBytes() {
        // Unused slots stay zero. Fewer than six times leave the trailing groups empty, and
        // entries past the sixth are ignored.
        byte[] result = new byte[10];
        result[0] = startState ? (byte) 1 : 0;
        int startPos = 1;
        // each pair of times is packed as two 12-bit values (state flag + time) into three bytes
        for (int i = 0; i < 6; i+=2) {
            if (i >= times.length)
                return result;
            // Example: state true and time 100 give 0x864, shifted to 0x864000. With no second
            // time the group is written as 0x86, 0x40, 0x00.
            int f = ((times[i].isState() ? STATE_FLAG : 0) | (times[i].getTime() & TIME_MASK)) << 12;
            if ((i+1) < times.length)
                f |= (times[i+1].isState() ? STATE_FLAG : 0) | (times[i+1].getTime() & TIME_MASK);
            result[startPos++] = (byte) ((f >> 16) & 0xFF);
            result[startPos++] = (byte) ((f >> 8) & 0xFF);
            result[startPos++] = (byte) (f & 0xFF);
        }
        return result;
    }

    public UserProgTime[] getTimes() {
        return times;
    }

    public boolean isStartState() {
        return startState;
    }

    public void setStartState(boolean startState) {
        this.startState = startState;
    }

    public void setTimes(UserProgTime[] times) {
        this.times = times;
    }

    /**
     * Needs at least 10 bytes and always produces six times, so empty slots read back as time 0
     * with state false.
     */
    public UserProgDay(byte[] bytes) {
        startState = bytes[0] == 0 ? false : true;
        int f;
        boolean state;
        int timeVal;
        times = new UserProgTime[6];
        int startPos = 1;
        for (int i = 0; i < 6; i += 2) {
            f = (bytes[startPos++] & 0xFF) << 16;
            f |= (bytes[startPos++] & 0xFF) << 8;
            f |= (bytes[startPos++] & 0xFF);
            int rf = f >> 12;
            state = (rf & STATE_FLAG) != 0;
            timeVal = rf & TIME_MASK;
            times[i] = new UserProgTime(state, timeVal);
            state = (f & STATE_FLAG) != 0;
            timeVal = f & TIME_MASK;
            times[i+1] = new UserProgTime(state, timeVal);
        }
    }
}
