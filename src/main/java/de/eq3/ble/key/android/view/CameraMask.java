/*
 * Draws a camera viewfinder overlay. The whole canvas is filled with the mask colour, a rectangle
 * is cleared to transparent so the camera image shows through, and four L-shaped corner marks are
 * drawn inside it. Inset and marker sizes come from the shorter view side on the first draw and
 * are cached in the fields. The cleared area is placed according to the current orientation.
 */
package de.eq3.ble.key.android.view;

import res.R;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * UI component for use with camera views. Darkens the view outside a cleared rectangle and draws
 * corner marks around it.
 */
public class CameraMask extends View {

    private int rectInset = 0;
    private int cornerOffset = 0;
    private int cornerLength = 0;
    private int strokeWidth = 0;


    public CameraMask(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Everything scales from the shorter side. A 1080 by 1920 view gives an inset of 162, a corner
     * offset of 194, a corner length of 216 and a stroke of 10 pixels. The offset is larger than
     * the inset, so the marks sit inside the cleared rectangle.
     */
    private void computeSizes(int w, int h) {
        int small = (w < h) ? w : h;
        rectInset = small * 15 / 100;
        cornerOffset = small * 18 / 100;
        cornerLength = small * 20 / 100;
        strokeWidth = small / 100;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawColor(ContextCompat.getColor(getContext(),
                R.color.mask_background));

        Paint transparency = new Paint();
        transparency.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        int top, bottom, left;

        bottom = 0;

        // In portrait the cleared area is a square of the view width resting on the bottom bar.
        // With a 1920 high, 1080 wide canvas and a 150 pixel bar, top is 1920 - 1080 - 150 = 690.
        int pref = getContext().getResources().getConfiguration().orientation;

        if (pref == Configuration.ORIENTATION_PORTRAIT) {
            bottom = (int) getResources().getDimension(
                    R.dimen.bottom_bar_height);
            top = canvas.getHeight() - canvas.getWidth() - bottom;
        } else {
            top = 0;
        }

        left = 0;

        // In landscape the square of the view height is pushed to the right edge, so left is width
        // minus height.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            left = canvas.getWidth() - canvas.getHeight();
        }

        // Sizes are computed on the first draw only and are kept afterwards, even if the canvas
        // size later changes.
        if (rectInset == 0) {
            computeSizes(canvas.getWidth(), canvas.getHeight());
        }

        canvas.drawRect(left + rectInset, top + rectInset, canvas.getWidth() - rectInset, canvas.getHeight() - rectInset - bottom, transparency);

        Paint line = new Paint();
        line.setColor(ContextCompat.getColor(getContext(),
                R.color.mask_corner));

        line.setStrokeWidth(strokeWidth);

        canvas.drawLine(left + cornerOffset, top + cornerOffset, left + cornerOffset, top + cornerOffset + cornerLength, line);
        // Each corner is a vertical and a horizontal stroke. The horizontal one starts half a
        // stroke width beyond the vertical line so the joint is filled.
        canvas.drawLine(left + cornerOffset - strokeWidth / 2, top + cornerOffset, left + cornerOffset + cornerLength, top + cornerOffset, line);

        canvas.drawLine(canvas.getWidth() - cornerOffset, top + cornerOffset, canvas.getWidth() - cornerOffset, top + cornerOffset + cornerLength, line);
        canvas.drawLine(canvas.getWidth() - cornerOffset + strokeWidth / 2, top + cornerOffset, canvas.getWidth() - cornerOffset - cornerLength, top + cornerOffset, line);

        canvas.drawLine(left + cornerOffset, canvas.getHeight() - cornerOffset - bottom, left + cornerOffset, canvas.getHeight() - cornerOffset - cornerLength - bottom, line);
        canvas.drawLine(left + cornerOffset - strokeWidth / 2, canvas.getHeight() - cornerOffset - bottom, left + cornerOffset + cornerLength, canvas.getHeight() - cornerOffset - bottom, line);

        canvas.drawLine(canvas.getWidth() - cornerOffset, canvas.getHeight() - cornerOffset - bottom, canvas.getWidth() - cornerOffset, canvas.getHeight() - cornerOffset - cornerLength - bottom, line);
        canvas.drawLine(canvas.getWidth() - cornerOffset + strokeWidth / 2, canvas.getHeight() - cornerOffset - bottom, canvas.getWidth() - cornerOffset - cornerLength, canvas.getHeight() - cornerOffset - bottom, line);
    }
}
