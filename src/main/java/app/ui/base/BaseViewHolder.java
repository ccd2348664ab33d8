/*
 * RecyclerView holder base that keeps its item view and leaves binding an item to a position to
 * subclasses through bindData.
 */
package app.ui.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    private View itemView;

    public BaseViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
    }

    public View getItemView() {
        return this.itemView;
    }
    public abstract void bindData(final int position, final Object item);
}
