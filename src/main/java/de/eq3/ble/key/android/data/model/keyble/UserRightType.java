/*
 * Right levels a user can hold, each tied to the numeric code 0 to 3 used when converting to and
 * from raw values.
 */
package de.eq3.ble.key.android.data.model.keyble;

public enum UserRightType {
    NO_RIGHTS(0x00),
    TIMER_DEPENDENT_COMMAND_RIGHTS(0x01),
    PERMANENT_COMMAND_RIGHTS(0x02),
    MASTER_RIGHTS(0x03);

    private final int value;

    UserRightType(int value) {
        this.value = value;
    }

    /**
     * Linear search over the constants; returns null for any code outside 0 to 3.
     */
    public static UserRightType getByValue(int value) {
        for (UserRightType userRightType : UserRightType.values()) {
            if (userRightType.getValue() == value) {
                return userRightType;
            }
        }
        return null;
    }

    public byte getValue() {
        return (byte) value;
    }
}
