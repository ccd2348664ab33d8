package resources;

import res.R;

/** View ids of the diagnostics screen. */
public final class IdConstants {
    public static final int button_connect_test = R.id.button_connect_test;
    public static final int button_lock_cycle = R.id.button_lock_cycle;
    public static final int button_firmware_test = R.id.button_firmware_test;
    public static final int button_firmware_update = R.id.button_firmware_update;
    public static final int button_log_list = R.id.button_log_list;
    public static final int button_user_info = R.id.button_user_info;
    public static final int button_week_profile = R.id.button_week_profile;
    public static final int button_stop = R.id.button_stop;
    public static final int text_result = R.id.text_result;
}
