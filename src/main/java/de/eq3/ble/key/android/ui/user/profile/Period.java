/*
 * A mutable span within one day, held as start and end minutes. It is Parcelable, so lists of
 * periods can travel in Intents and saved state, and clone() returns an independent copy. Equality
 * and hash code use both minutes.
 */
package de.eq3.ble.key.android.ui.user.profile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Eine Periode.
 */
public class Period
        implements Cloneable, Parcelable {

    /**
     * Rebuilds periods through the protected constructor, which reads the values in the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<Period> CREATOR = new Parcelable.Creator<Period>() {
        @Override
        public Period createFromParcel(Parcel source) {
            return new Period(source);
        }

        @Override
        public Period[] newArray(int size) {
            return new Period[size];
        }
    };
    /**
     * Start minute of the day.
     */
    private int startMinute;

    /**
     * End minute of the day.
     */
    private int endMinute;

    /**
     * Leaves both minutes at 0.
     */
    public Period() {
        // Do nothing.
    }

    /**
     * Checks neither that start is before end nor that the values lie within 0 to 1440.
     */
    public Period(final int startMinute, final int endMinute) {
        this.startMinute = startMinute;
        this.endMinute = endMinute;
    }

    protected Period(Parcel in) {
        // The read order must match writeToParcel: start first, then end.
        this.startMinute = in.readInt();
        this.endMinute = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return the endMinute
     */
    int getEndMinute() {
        // The accessors are package-private, so only classes in this package can read or change a
        // period's minutes.
        return this.endMinute;
    }

    /**
     * @return the startMinute
     */
    int getStartMinute() {
        return this.startMinute;
    }

    /**
     * @param endMinute
     *            the endMinute to set
     */
    void setEndMinute(int endMinute) {
        this.endMinute = endMinute;
    }

    /**
     * @param startMinute
     *            the startMinute to set
     */
    void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Builds a new Period instead of calling super.clone(), so it never throws, despite the
        // declared exception.
        final Period period = new Period();
        period.setStartMinute(this.startMinute);
        period.setEndMinute(this.endMinute);
        return period;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also accepts subclasses, and it rejects null.
        if (o instanceof Period) {
            final Period period = (Period) o;
            return (this.startMinute == period.startMinute) &&
                    (this.endMinute == period.endMinute);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals. Both fields are mutable, so a period changed while it sits in a hash set
        // is not found again.
        return Objects.hash(this.startMinute, this.endMinute);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.startMinute);
        dest.writeInt(this.endMinute);
    }
}
