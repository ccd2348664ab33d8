/*
 * RecyclerView adapter base that uses one row layout for every item. onCreateViewHolder inflates
 * that layout and asks the subclass for a BaseViewHolder, and onBindViewHolder gives the holder
 * the item at its position.
 */
package app.ui.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter {
    private final Context context;
    private List items;
    private final int layoutId;

    public BaseRecyclerAdapter(Context context, List items, int layoutId) {
        super();
        this.context = context;
        // The caller's list itself is kept, not copied, so getItemCount and getItemAt see its
        // current contents. Call notifyDataSetChanged after changing the list.
        this.items = items;
        this.layoutId = layoutId;
    }

    protected abstract BaseViewHolder createViewHolder(View view);

    public Object getItemAt(int position) {
        return this.items.get(position);
    }

    public void bindItem(BaseViewHolder holder, int position) {
        holder.bindData(position, getItemAt(position));
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is not used, since every row shares layoutId.
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return createViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder here comes from createViewHolder.
        bindItem((BaseViewHolder) holder, position);
    }

    public void setItems(final List _items) {
        items = _items;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
