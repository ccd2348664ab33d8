/*
 * Recycler adapter with one row per weekday of a user profile: each row shows the weekday name and
 * a chart of that day's periods. Taps and long presses are passed to the single listener set
 * through setOnDayClickListener. DayViewHolder casts each bound object to UserProfileDayItem and
 * keeps it, so that click callbacks report the item last bound to that row.
 */
package de.eq3.ble.key.android.ui.user.profile;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.ui.base.BaseRecyclerAdapter;
import app.ui.base.BaseViewHolder;
import res.R;
import app.core.TimeFormat;

public class UserProfileDayAdapter extends BaseRecyclerAdapter {

    private OnDayClickListener clickListener;

    public UserProfileDayAdapter(Context context, List<Object> items) {
        // A null list is replaced by an empty one, so the base adapter always gets a list.
        super(context, (items == null) ? new ArrayList<>(0) : items, R.layout.item_user_profile_day);
    }

    @Override
    protected DayViewHolder createViewHolder(View v) {
        return new DayViewHolder(v);
    }

    public void setOnDayClickListener(OnDayClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public class DayViewHolder extends BaseViewHolder {

        /**
         * Stays null until the first bind, and clicks on the row are ignored while it is null.
         */
        private UserProfileDayItem item;
        TextView titleText;
        UserProfileChartView chartView;

        public DayViewHolder(View v) {
            super(v);
            titleText = v.findViewById(R.id.day_title);
            chartView = v.findViewById(R.id.day_chart);
            v.findViewById(R.id.day_item).setOnClickListener(v1 -> onDayClick(v1));
            v.findViewById(R.id.day_item).setOnLongClickListener(v1 -> onDayLongClick(v1));
        }

        private void onDayClick(View v) {
            onItemClicked();
        }

        private boolean onDayLongClick(View v) {
            return onItemLongClicked();
        }

        @Override
        public void bindData(int position, Object data) {
            // The cast assumes every entry in the adapter's list is a UserProfileDayItem; any
            // other entry throws ClassCastException here.
            UserProfileDayItem item = (UserProfileDayItem) data;
            bind(position, item);
        }

        public void bind(int position, UserProfileDayItem item) {
            this.item = item;

            titleText.setText(TimeFormat.getWeekdayName(getItemView().getContext(), item.getDayOfWeek()));

            chartView.setPeriodList(item.getPeriods());
        }

        public boolean onItemLongClicked() {
            if (clickListener != null && item != null) {
                clickListener.onDayLongClick(item, getItemView());
            }
            // Returns true even when no listener is set, so the long press is always reported as
            // handled.
            return true;
        }

        void onItemClicked() {
            if (clickListener != null && item != null) {
                // Only the item is passed on a plain click; the long-click path also passes the
                // row view.
                clickListener.onDayClick(item);
            }
        }
    }

    interface OnDayClickListener {
        void onDayClick(UserProfileDayItem item);

        void onDayLongClick(UserProfileDayItem item, View view);
    }
}
