/*
 * Feeds a log list that mixes date headers and log entries: Calendar items become date rows, and
 * every other item is bound as a LogEntry. Each entry row shows the time, who or what triggered
 * the action, and the action with its outcome. For entries tied to a user number, the name is
 * looked up in the stored users of the device given by deviceAddress, through the persistence
 * provider. That lookup is the only use of those two fields.
 */
package app.ui.log;

import app.ui.base.BaseViewHolder;
import app.ui.base.MultiTypeAdapter;
import res.R;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import de.eq3.ble.key.android.data.cache.PersistenceProvider;
import de.eq3.ble.key.android.data.model.keyble.Device;
import de.eq3.ble.key.android.data.model.keyble.LogEntry;
import de.eq3.ble.key.android.data.model.keyble.UserInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LogAdapter extends MultiTypeAdapter {

    class DateViewHolder extends BaseViewHolder {

        TextView dateView;

        public DateViewHolder(View view)
        {
            super(view);

            dateView = (TextView) view.findViewById(R.id.log_date);
        }

        @Override
        public void bindData(int pos, Object item) {
            bindDate(pos, (Calendar) item);
        }

        public void bindDate(int pos, Calendar date)
        {
            // Long date format in the device's locale, taken from the row's context.
            String dateStr = DateFormat.getLongDateFormat(getItemView().getContext()).format(date.getTime());
            dateView.setText(dateStr);
        }
    }

    public class LogEntryViewHolder extends BaseViewHolder
    {
        View selectionView;
        TextView timeView;
        TextView userView;
        TextView actionView;

        public LogEntryViewHolder(View view)
        {
            super(view);

            selectionView = view.findViewById(R.id.log_selection);
            timeView = (TextView) view.findViewById(R.id.log_time);
            userView = (TextView) view.findViewById(R.id.log_user);
            actionView = (TextView) view.findViewById(R.id.log_action);
        }

        @Override
        public void bindData(int pos, Object item) {
            bindLogEntry(pos, (LogEntry) item);
        }

        public void bindLogEntry(int pos, LogEntry logEntry)
        {
            Context context = getItemView().getContext();

            // The selected state is reset on each bind because holders are reused for other
            // entries.
            selectionView.setSelected(false);

            if (logEntry.getDate() != null)
            {
                // getTimeFormat follows the device's 12- or 24-hour setting.
                String timeStr = DateFormat.getTimeFormat(context).format(logEntry.getDate().getTime());
                timeView.setText(timeStr);
            }
            else
            {
                // Cleared rather than left alone, so a reused row does not show another entry's
                // time.
                timeView.setText("");
            }

            switch (logEntry.getUserInfo())
            {
                case UNKNOWN:
                    userView.setText(R.string.log_unknown_user);
                    break;
                case KEY_TURNED:
                    userView.setText(R.string.log_key_turned);
                    break;
                case BUTTON_PRESSED:
                    userView.setText(R.string.log_button_pressed);
                    break;
                case AUTO_RELOCK:
                    userView.setText(R.string.log_auto_relock);
                    break;
                case SEE_USER_NUMBER:
                    // Resolve the user name from the device's stored user list.
                    Device device = persistenceProvider.getPersistence().getDevice(deviceAddress);
                    // Falls back to the unknown-user text when the device is missing, has no user
                    // list, or has no entry for this number. Once these checks pass, the lookup
                    // below repeats the same chain.
                    if (device == null ||
                            device.getUserInfos() == null ||
                            device.getUserInfos().get(logEntry.getUserNumber()) == null)
                    {
                        userView.setText(R.string.log_unknown_user);
                    }
                    else
                    {
                        UserInfo user = persistenceProvider.getPersistence().getDevice(deviceAddress).getUserInfos().get(logEntry.getUserNumber());
                        userView.setText(user.getUserName());
                    }
                    break;
            }

            // Starts empty, so an action value not listed below shows no action text, only any
            // outcome suffix.
            String action = "";

            switch (logEntry.getAction())
            {
                case LOCK:
                    action = getItemView().getResources().getString(R.string.action_lock);
                    break;
                case UNLOCK:
                    action = getItemView().getResources().getString(R.string.action_unlock);
                    break;
                case OPEN:
                    action = getItemView().getResources().getString(R.string.action_open);
                    break;
                case UNKNOWN:
                    action = getItemView().getResources().getString(R.string.action_unknown);
                    break;
            }

            // Only refused and failed outcomes add a suffix. For example, LOCK with REFUSED shows
            // the lock text, then " : ", then the refused text.
            switch (logEntry.getExecution())
            {
                case REFUSED:
                    action += " : " + getItemView().getResources().getString(R.string.refused);
                    break;
                case FAILED:
                    action += " : " + getItemView().getResources().getString(R.string.failed);
                    break;
            }

            actionView.setText(action);

            // Every entry row ends with its selection view disabled and, from the start of the
            // bind, not selected.
            selectionView.setEnabled(false);
        }
    }

    private final PersistenceProvider persistenceProvider;
    private final String deviceAddress;

    /**
     * A null list becomes an empty one, because the base class reads the list size directly.
     */
    public LogAdapter(Context context, List items, PersistenceProvider persistenceProvider, String deviceAddress)
    {
        super(context,
              (items == null) ? new ArrayList<>() : items,
              R.layout.log_date_item,
              R.layout.log_entry_item);

        this.persistenceProvider = persistenceProvider;
        this.deviceAddress = deviceAddress;
    }

    @Override
    protected boolean isFirstType(Object obj) {
        // Only Calendar items get the date layout. Anything else is cast to LogEntry when it is
        // bound.
        return obj instanceof Calendar;
    }

    @Override
    protected DateViewHolder createFirstViewHolder(View view) {
        return new DateViewHolder(view);
    }

    @Override
    protected LogEntryViewHolder createSecondViewHolder(View view) {
        return new LogEntryViewHolder(view);
    }
}
