/*
 * Describes where something came from as a string id plus an OriginType. Four shared Origin
 * constants (SELF, MONITOR, UNKOWN, DEVICE) are built with the no-argument constructor and filled
 * in by static blocks, all of type INTERNAL. equals and hashCode both use the type and the id. A
 * Parcel round trip writes the id and then the type ordinal, and the private Parcel constructor
 * reads them back in that same order, so the two must change together.
 */
package de.eq3.ble.key.android.data.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class Origin implements Parcelable, Cloneable {

    /**
     * The static blocks set the fields after construction, so each constant gets its id and type
     * while the class is initialised, before any caller can reach it.
     */
    public static final Origin SELF = new Origin();

    static {
        SELF.id = "__self__";
        SELF.originType = OriginType.INTERNAL;
    }

    public static final Origin MONITOR = new Origin();

    static {
        MONITOR.id = "__montior__";
        MONITOR.originType = OriginType.INTERNAL;
    }

    public static final Origin UNKOWN = new Origin();

    static {
        UNKOWN.id = "__unkown__";
        UNKOWN.originType = OriginType.INTERNAL;
    }

    public static final Origin DEVICE = new Origin();

    static {
        DEVICE.id = "device";
        DEVICE.originType = OriginType.INTERNAL;
    }

    private String id;

    private OriginType originType;

    public Origin() {
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            Log.wtf(this.getClass().getSimpleName(), "clone failed", e);
            // If cloning fails, the shared UNKOWN constant is returned instead of a copy of this
            // object, so the caller gets that constant.
            return UNKOWN;
        }
    }

    public String getId() {
        return this.id;
    }

    public OriginType getOriginType() {
        return this.originType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Origin origin = (Origin) o;

        if (originType != origin.originType) {
            return false;
        }
        return this.id.equals(origin.id);
    }

    @Override
    public int hashCode() {
        int result = this.originType != null ? this.originType.hashCode() : 0;
        return 31 * result + this.id.hashCode();
    }

    // parcelling part
    private Origin(Parcel in) {
        this();

        this.id = in.readString();
        int tmpOriginType = in.readInt();
        // -1 stands for a null type. Any other number is used as an index into
        // OriginType.values(), so reordering the enum constants changes how values that were
        // already parcelled are read back.
        this.originType = tmpOriginType == -1 ? null : OriginType.values()[tmpOriginType];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeInt(this.originType == null ? -1 : this.originType.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Origin> CREATOR = new Creator<Origin>() {

        @Override
        public Origin createFromParcel(Parcel in) {
            return new Origin(in);
        }

        @Override
        public Origin[] newArray(int size) {
            return new Origin[size];
        }
    };
}
