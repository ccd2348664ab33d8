/*
 * Abstract row holder that keeps a row's view and binds one item at a given position to it; only
 * classes in app.ui.base can set the view.
 */
package app.ui.base;

import android.view.View;

public abstract class RowHolder {
    private View itemView;

    public View getItemView() {
        return itemView;
    }

    void setItemView(View view) {
        itemView = view;
    }

    public abstract void bind(int position, Object obj);
}
