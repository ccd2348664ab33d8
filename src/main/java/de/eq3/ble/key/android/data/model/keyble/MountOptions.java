/*
 * Lock mounting settings: neutral position, turn direction and number of lock turns. They are
 * encoded to and decoded from two bytes. In byte 0, bit 1 means horizontal and bit 0 means left;
 * byte 1 holds the number of turns. The defaults HORIZONTAL, LEFT and 2 encode as {0x03, 0x02}.
 * equals and hashCode cover all three fields.
 */
package de.eq3.ble.key.android.data.model.keyble;

public class MountOptions implements Cloneable {

    public enum NeutralPosition {
        VERTICAL,
        HORIZONTAL
    }

    public enum TurnDirection {
        RIGHT,
        LEFT
    }

    private static final byte HORIZONTAL_NEUTRAL_POSITION_FLAG = (byte) 0x02;
    private static final byte LEFT_TURN_DIRECTION_FLAG = (byte) 0x01;

    private NeutralPosition neutralPosition = NeutralPosition.HORIZONTAL;
    private TurnDirection turnDirection = TurnDirection.LEFT;
    private int lockTurns = 2;

    public MountOptions() {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // A shallow copy is a full copy here, because the fields are enum references and an int.
        return super.clone();
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (!(o instanceof MountOptions)) {
            return false;
        }

        MountOptions that = (MountOptions) o;

        if (this.getLockTurns() != that.getLockTurns()) {
            return false;
        }
        if (this.getNeutralPosition() != that.getNeutralPosition()) {
            return false;
        }
        return this.getTurnDirection() == that.getTurnDirection();

    }

    public int getLockTurns() {
        return this.lockTurns;
    }

    public byte[] getMountOptionBytes() {
        // A new array starts at zero, so each flag set below is the only way to get a 1 bit.
        byte[] mountOptions = new byte[2];

        if (this.neutralPosition == NeutralPosition.HORIZONTAL) {
            mountOptions[0] |= HORIZONTAL_NEUTRAL_POSITION_FLAG;
        }

        if (this.turnDirection == TurnDirection.LEFT) {
            mountOptions[0] |= LEFT_TURN_DIRECTION_FLAG;
        }

        // The cast keeps only the low 8 bits, so 300 turns would be sent as 44.
        mountOptions[1] = (byte) this.lockTurns;

        return mountOptions;
    }

    public NeutralPosition getNeutralPosition() {
        return this.neutralPosition;
    }

    public TurnDirection getTurnDirection() {
        return this.turnDirection;
    }

    @Override
    public int hashCode() {
        int result = this.getNeutralPosition().hashCode();
        result = 31 * result + this.getTurnDirection().hashCode();
        result = 31 * result + this.getLockTurns();
        return result;
    }

    public void setLockTurns(int lockTurns) {
        this.lockTurns = lockTurns;
    }

    public void setNeutralPosition(NeutralPosition neutralPosition) {
        this.neutralPosition = neutralPosition;
    }

    public void setTurnDirection(TurnDirection turnDirection) {
        this.turnDirection = turnDirection;
    }

    /**
     * Needs an array of at least two bytes. For example, {0x01, 0x03} decodes to VERTICAL, LEFT
     * and 3 turns.
     */
    public MountOptions(byte[] mountOptionsResponse) {
        this.neutralPosition = NeutralPosition.HORIZONTAL;
        this.turnDirection = TurnDirection.LEFT;
        this.lockTurns = 2;

        byte neutralPositionByte = mountOptionsResponse[0];
        this.neutralPosition = (neutralPositionByte & HORIZONTAL_NEUTRAL_POSITION_FLAG) != 0 ?
                NeutralPosition.HORIZONTAL :
                NeutralPosition.VERTICAL;
        this.turnDirection = (neutralPositionByte & LEFT_TURN_DIRECTION_FLAG) != 0 ?
                TurnDirection.LEFT :
                TurnDirection.RIGHT;
        // The byte is sign-extended, so a response value of 0xFF becomes -1 turns.
        this.lockTurns = mountOptionsResponse[1];
    }

}
