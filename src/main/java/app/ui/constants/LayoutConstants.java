package app.ui.constants;

import res.R;

/** Layout resource ids of the shared UI parts. */
public final class LayoutConstants {
    public static final int AUTO_CONNECT_DIALOG = R.layout.auto_connect_dialog;
    public static final int RADIO_BUTTON = R.layout.radio_button;
    public static final int DEVICE_ITEM = R.layout.device_item;
    public static final int LOG_DATE_ITEM = R.layout.log_date_item;
    public static final int LOG_ENTRY_ITEM = R.layout.log_entry_item;
}
