package app.ui.constants;

import res.R;

/** View ids of the shared UI parts. */
public final class IdConstants {
    public static final int AUTO_CONNECT_GROUP = R.id.auto_connect_group;
    public static final int DEVICE_LABEL = R.id.device_label;
    public static final int LOG_DATE = R.id.log_date;
    public static final int LOG_SELECTION = R.id.log_selection;
    public static final int LOG_TIME = R.id.log_time;
    public static final int LOG_USER = R.id.log_user;
    public static final int LOG_ACTION = R.id.log_action;
}
