package app.ui.constants;

import res.R;

/** View ids of the shared UI parts. */
public final class IdConstants {
    public static final int AUTO_CONNECT_GROUP = R.id.auto_connect_group;
    public static final int DEVICE_LABEL = R.id.device_label;
}
