package res;

/** Colour resource ids. */
public final class ColorIds {
    public static final int maskBackground = R.color.mask_background;
    public static final int maskCorner = R.color.mask_corner;
    public static final int error = R.color.error;
}
