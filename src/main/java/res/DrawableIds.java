package res;

/** Drawable resource ids. */
public final class DrawableIds {
    public static final int arcHandle = R.drawable.arc_handle;
    public static final int arcHandlePressed = R.drawable.arc_handle_pressed;
}
