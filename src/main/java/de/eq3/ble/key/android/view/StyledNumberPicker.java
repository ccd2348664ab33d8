/*
 * A number picker that forces a fixed text size, read from a dimension resource, onto every
 * EditText added as a child. Every addView overload is overridden, so the size is applied
 * whichever overload adds the child.
 */
package de.eq3.ble.key.android.view;

import res.R;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

public class StyledNumberPicker extends NumberPicker {

    public StyledNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int textSizeDimensionResourceId = R.dimen.number_picker_text_size;

    @Override
    public void addView(View child) {
        super.addView(child);
        applyTextSize(child);
    }

    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        applyTextSize(child);
    }

    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
        applyTextSize(child);
    }

    @Override
    public void addView(View child, int width, int height) {
        super.addView(child, width, height);
        applyTextSize(child);
    }

    @Override
    public void addView(View child, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, params);
        applyTextSize(child);
    }

    /**
     * getDimension returns pixels, so the size is set with COMPLEX_UNIT_PX to avoid scaling it a
     * second time. Children that are not EditText are left untouched.
     */
    private void applyTextSize(View child) {
        float textsize = getResources().getDimension(
                R.dimen.number_picker_text_size);
        if (child instanceof EditText) {
            ((EditText) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
        }
    }

    public int getTextSizeDimensionResourceId() {
        return textSizeDimensionResourceId;
    }

    public void setTextSizeDimensionResourceId(int textSizeDimenResId) {
        textSizeDimensionResourceId = textSizeDimenResId;
    }
}
