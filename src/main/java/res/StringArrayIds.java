package res;

/** String array resource ids of the firmware update. */
public final class StringArrayIds {
    public static final int updateSteps = R.array.update_steps;
}
