package app.ui.constants;

import res.R;

/** String resource ids of the shared UI parts. */
public final class StringConstants {
    public static final int OK = R.string.ok;
    public static final int CANCEL = R.string.cancel;
    public static final int GOT_IT = R.string.got_it;
    public static final int AUTO_CONNECT_TITLE = R.string.auto_connect_title;
    public static final int ACTION_LOCK = R.string.action_lock;
    public static final int ACTION_UNLOCK = R.string.action_unlock;
    public static final int ACTION_OPEN = R.string.action_open;
    public static final int ACTION_UNKNOWN = R.string.action_unknown;
    public static final int REFUSED = R.string.refused;
    public static final int FAILED = R.string.failed;
    public static final int LOG_UNKNOWN_USER = R.string.log_unknown_user;
    public static final int LOG_KEY_TURNED = R.string.log_key_turned;
    public static final int LOG_BUTTON_PRESSED = R.string.log_button_pressed;
    public static final int LOG_AUTO_RELOCK = R.string.log_auto_relock;
}
