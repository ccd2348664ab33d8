/*
 * Holds an auto-relock programme as a start flag plus an array of AutoRelockProgTime entries. The
 * array is stored and handed back as the same reference, so changes made through either side are
 * shared.
 */
package de.eq3.ble.key.android.data.model.keyble;

public class AutoRelockProg {

    private boolean startState;
    private AutoRelockProgTime[] times;

    public AutoRelockProg(boolean startState, AutoRelockProgTime[] times) {
        this.startState = startState;
        this.times = times;
    }

    public AutoRelockProgTime[] getTimes() {
        return this.times;
    }

    public boolean isStartState() {
        return this.startState;
    }

    public void setStartState(boolean startState) {
        this.startState = startState;
    }

    public void setTimes(AutoRelockProgTime[] times) {
        this.times = times;
    }

}
