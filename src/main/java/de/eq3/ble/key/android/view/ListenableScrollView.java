/*
 * Reports reaching the end of the scroll range. After every scroll change it compares the bottom
 * edge of the last child with the bottom of the visible area, and calls the registered listener
 * when the two are exactly equal.
 */
package de.eq3.ble.key.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class ListenableScrollView extends ScrollView {

    private OnBottomReachedListener bottomListener;


    public ListenableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (bottomListener != null) {
            View view = getChildAt(getChildCount() - 1);
            if (view != null) {
                // Zero means the visible area ends exactly at the child's bottom. A positive
                // difference means content is still below.
                int diff = (view.getBottom() - (getHeight() + getScrollY()));
                if (diff == 0) {
                    bottomListener.onBottomReached();
                }
            }
        }
    }

    public void setBottomReachedListener(OnBottomReachedListener listener) {
        bottomListener = listener;
    }

    public interface OnBottomReachedListener {
        public void onBottomReached();
    }
}
