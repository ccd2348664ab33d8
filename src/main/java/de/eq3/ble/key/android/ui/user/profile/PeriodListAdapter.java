/*
 * Feeds a mixed list to MultiTypeAdapter. Any item that is not a Period gets the header layout and
 * an empty holder. Each Period gets a row that shows start and end as an hour plus a two-digit
 * minute. Row holders remember the period and position they were last bound to, and forward edit
 * and remove taps to the adapter's single PeriodListener. Null data becomes an empty list.
 */
package de.eq3.ble.key.android.ui.user.profile;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.core.TimeFormat;
import app.ui.base.BaseViewHolder;
import app.ui.base.MultiTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import res.R;

/**
 * Eine List-Adapter für die zur Zeit konfigurierten Perioden.
 */
public class PeriodListAdapter
        extends MultiTypeAdapter {

    public class HeaderViewHolder
            extends BaseViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindData(int position, Object data) {
            // The header item is cast to String, so a header item of another type throws
            // ClassCastException.
            bindHeader(position, (String) data);
        }

        public void bindHeader(int position, String data) {
            // Do nothing, really.
        }
    }

    /**
     * Both callbacks get the position and the period from the holder's last bind.
     */
    interface PeriodListener {

        /**
         * Edit-Event.
         */
        void onEdit(int period, Period data);

        /**
         * Remove-Event.
         */
        void onRemove(int position, Period data);
    }

    public class PeriodViewHolder
            extends BaseViewHolder {

        TextView startText;

        TextView endText;

        /**
         * Zur Zeit angezeigte Daten.
         */
        private Period period;
        /**
         * Die aktuelle Position.
         */
        private int position;

        public PeriodViewHolder(View itemView) {
            super(itemView);
            this.startText = (TextView) itemView.findViewById(R.id.list_item_period_start);
            this.endText = (TextView) itemView.findViewById(R.id.list_item_period_end);
            // The buttons are wired once here; their handlers read whatever was bound last, so a
            // recycled holder reports its current item.
            itemView.findViewById(R.id.list_item_period_edit)
                    .setOnClickListener(v -> onEditClicked(v));
            itemView.findViewById(R.id.list_item_period_remove)
                    .setOnClickListener(v -> onRemoveClicked(v));
        }

        private void onEditClicked(View v) {
            notifyEdit();
        }

        private void onRemoveClicked(View v) {
            notifyRemove();
        }

        @Override
        public void bindData(int position, Object data) {
            bindPeriod(position, (Period) data);
        }

        public void bindPeriod(int position, Period data) {

            this.period = data;
            this.position = position;

            // The hour comes from TimeFormat.formatHour and the minute is appended zero-padded,
            // e.g. 815 gives hour 13 followed by ":35".
            String startText = TimeFormat.formatHour(getItemView().getContext(),
                    data.getStartMinute() / 60);
            this.startText.setText(startText + ":" + String.format("%02d", data.getStartMinute() % 60));
            int endMinute = data.getEndMinute();
            // An end of 1440 is shown as 1439, i.e. hour 23 followed by ":59".
            int endTime = endMinute == 1440 ? endMinute - 1 : endMinute;
            String endText = TimeFormat.formatHour(getItemView().getContext(), endTime / 60);
            this.endText.setText(endText + ":" + String.format("%02d", endTime % 60));
        }

        /**
         * Benachrichtigt den Listener über ein Edit-Event.
         */
        public void notifyEdit() {
            // Nothing is sent before the first bind or while no listener is set.
            if (PeriodListAdapter.this.listener != null && this.period != null) {
                PeriodListAdapter.this.listener.onEdit(this.position, this.period);
            }
        }

        /**
         * Benachrichtigt den Listener über ein Remove-Event.
         */
        public void notifyRemove() {
            if (PeriodListAdapter.this.listener != null && this.period != null) {
                PeriodListAdapter.this.listener.onRemove(this.position, this.period);
            }
        }
    }

    private PeriodListener listener;

    /**
     * Konstruktor.
     *
     * @param data
     *            die Daten; bei null wird eine leere Liste verwendet.
     */
    public PeriodListAdapter(Context context, List data) {
        // The list may mix header items and Period items; isFirstType decides which holder each
        // one gets.
        super(context, data == null ? new ArrayList(0) : data, R.layout.list_item_period_header,
                R.layout.list_item_period);
    }

    @Override
    protected HeaderViewHolder createFirstViewHolder(View itemView) {
        return new HeaderViewHolder(itemView);
    }

    @Override
    protected PeriodViewHolder createSecondViewHolder(View itemView) {
        return new PeriodViewHolder(itemView);
    }

    @Override
    protected boolean isFirstType(Object obj) {
        // A null item also counts as a header, because instanceof is false for null.
        return !(obj instanceof Period);
    }

    public void setListener(PeriodListener listener) {
        // The listener can be set or replaced after holders exist, because the holders read it at
        // tap time.
        this.listener = listener;
    }
}
