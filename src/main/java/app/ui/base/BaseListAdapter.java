/*
 * ListView adapter base over its own copy of the item list. getView reuses or inflates a row view,
 * keeps that row's holder in the view's tag, and has the holder bind the item at the given
 * position.
 */
package app.ui.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter extends BaseAdapter {

    protected final Context context;
    private final List items;
    private final int layoutId;

    public BaseListAdapter(Context context, List items, int layoutId) {  //Constructeur
        super();
        this.context = context;
        // The list is copied, so later changes to the caller's list are not shown until setItems
        // is called.
        this.items = new ArrayList(items);
        this.layoutId = layoutId;
    }

    public void setItems(List items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }
                
    protected abstract RowHolder createHolder(View view);

    protected RowHolder getOrCreateHolder(View view, ViewGroup parent, int layout) {
        // A null view means no recycled row was offered. A recycled view already carries the
        // holder that its first pass stored in its tag.
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(layout, parent, false);
            RowHolder holder = createHolder(view);
            holder.setItemView(view);
            view.setTag(holder);
            return holder;
        } else {
            return (RowHolder) view.getTag();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes when it moves.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        RowHolder holder = getOrCreateHolder(view, parent, layoutId);
        holder.bind(position,getItem(position));
        return holder.getItemView();
    }

}
