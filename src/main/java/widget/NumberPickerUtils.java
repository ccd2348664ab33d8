/*
 * Blocking focus on the picker's children stops its text field from taking focus and bringing up
 * the keyboard.
 */
package widget;

import android.view.ViewGroup;
import android.widget.NumberPicker;

/** The look of the app's number pickers: the value is set on the wheel, never typed. */
public final class NumberPickerUtils {

    public static void applyStyle(NumberPicker picker) {
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }
}
