/*
 * Holds a vertical bounce offset set from outside and pushes each new value to at most one
 * registered listener. Nothing else in the class reads the offset.
 */
package de.eq3.ble.key.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A relative layout that reports changes of its bounce offset to a listener.
 */
public class BouncyRelativeLayout extends RelativeLayout {

    private int bounceY;

    private OnBounceChangeListener bounceListener;


    public BouncyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getBounceY() {
        return bounceY;
    }

    public void setBounceY(int y) {
        bounceY = y;
        // Reading the field once into a local means the null check and the call use the same
        // listener. The value is stored first, so getBounceY called inside the callback already
        // returns y.
        OnBounceChangeListener listener = bounceListener;
        if (listener != null) {
            listener.onBounceChanged(y);
        }
    }

    public void setOnBounceChangeListener(OnBounceChangeListener listener) {
        bounceListener = listener;
    }

    public interface OnBounceChangeListener {
        public void onBounceChanged(int newY);
    }
}
