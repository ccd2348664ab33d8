package res;

/** Dimension resource ids. */
public final class DimenIds {
    public static final int bottomBarHeight = R.dimen.bottom_bar_height;
    public static final int numberPickerTextSize = R.dimen.number_picker_text_size;
}
