/*
 * Base RecyclerView adapter that shows two kinds of rows from one list of untyped items.
 * getItemViewType asks the subclass's isFirstType to sort each item into type 0 or 1.
 * onCreateViewHolder inflates the matching layout and hands it to the matching factory method, and
 * onBindViewHolder passes the item at that position to the holder's bindData. The items list must
 * not be null, because getItemCount reads its size directly.
 */
package app.ui.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class MultiTypeAdapter extends RecyclerView.Adapter {

    private final int VIEW_TYPE_FIRST = 0;
    private final int VIEW_TYPE_SECOND = 1;

    private List items;
    private final Context context;
    private final int firstLayoutRes;
    private final int secondLayoutRes;

    /**
     * The list is kept by reference. Swap it through setItems so the view refreshes.
     */
    public MultiTypeAdapter(Context context, List items, int firstLayoutRes, int secondLayoutRes) {
        this.context = context;
        this.items = items;
        this.firstLayoutRes = firstLayoutRes;
        this.secondLayoutRes = secondLayoutRes;
    }

    public void setItems(List items) {
        this.items = items;

        // Redraws every row, because no finer change information is known.
        notifyDataSetChanged();
    }

    protected abstract boolean isFirstType(Object obj);
    protected abstract BaseViewHolder createFirstViewHolder(View view);
    protected abstract BaseViewHolder createSecondViewHolder(View view);

    @Override
    public int getItemCount() {
        return (items.size());
    }

    // Positions out of range and null items fall back to the first view type.
    @Override
    public int getItemViewType(int position) {
        if (position >= items.size()) {
            return VIEW_TYPE_FIRST;
        }
        Object item = items.get(position);
        if (item == null) {
            return VIEW_TYPE_FIRST;
        }
        return (isFirstType(item) ? VIEW_TYPE_FIRST : VIEW_TYPE_SECOND);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case VIEW_TYPE_FIRST:
                ((BaseViewHolder) holder).bindData(position, items.get(position));
                break;
            case VIEW_TYPE_SECOND:
                ((BaseViewHolder) holder).bindData(position, items.get(position));
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);

        BaseViewHolder holder = null;
        switch (viewType) {
            case VIEW_TYPE_FIRST:
                // attachToRoot is false because RecyclerView attaches the row itself. The parent
                // is still passed so that its layout params apply.
                holder = createFirstViewHolder(inflater.inflate(firstLayoutRes, parent, false));
                break;
            case VIEW_TYPE_SECOND:
                holder = createSecondViewHolder(inflater.inflate(secondLayoutRes, parent, false));
                break;
        }
        return holder;
    }
}
