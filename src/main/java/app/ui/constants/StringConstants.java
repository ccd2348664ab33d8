package app.ui.constants;

import res.R;

/** String resource ids of the shared UI parts. */
public final class StringConstants {
    public static final int OK = R.string.ok;
    public static final int CANCEL = R.string.cancel;
    public static final int GOT_IT = R.string.got_it;
    public static final int AUTO_CONNECT_TITLE = R.string.auto_connect_title;
}
