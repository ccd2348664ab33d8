package res;

/** String resource ids. */
public final class StringConstants {
    public static final int ok = R.string.ok;
    public static final int cancel = R.string.cancel;
    public static final int permission_denied_title = R.string.permission_denied_title;
    public static final int bluetooth_permission_denied = R.string.bluetooth_permission_denied;
    public static final int bluetooth_not_enabled = R.string.bluetooth_not_enabled;
    public static final int location_permission_denied = R.string.location_permission_denied;
    public static final int location_disabled_title = R.string.location_disabled_title;
    public static final int location_disabled_message = R.string.location_disabled_message;
    public static final int EULA_TITLE = R.string.eula_title;
    public static final int INFO_HELP_TITLE = R.string.info_help_title;
    public static final int VERSION_LABEL = R.string.version_label;
    public static final int WEBSITE_URL = R.string.website_url;
    public static final int CONTACT_TITLE = R.string.contact_title;
    public static final int CONTACT_MESSAGE = R.string.contact_message;
    public static final int PROTOCOL_SUBTITLE = R.string.protocol_subtitle;
    public static final int x0 = R.string.users_subtitle;
    public static final int l = R.string.remove_user_title;
    public static final int k = R.string.remove_user_message;
    public static final int H0 = R.string.remove;
    public static final int Y = R.string.cancel;
    public static final int g0 = R.string.rename_user_title;
    public static final int f0 = R.string.rename_user_message;
    public static final int C0 = R.string.rights_none;
    public static final int F0 = R.string.rights_timer;
    public static final int D0 = R.string.rights_permanent;
    public static final int B0 = R.string.rights_master;
    public static final int PROFILE_CHANGED = R.string.profile_changed;
    public static final int UNDO = R.string.undo;
    public static final int undo = R.string.undo;
    public static final int dayPickerTitle = R.string.day_picker_title;
    public static final int defaultDeviceTitle = R.string.default_device_title;
    public static final int periodsChanged = R.string.periods_changed;
    public static final int timeLabel24Hour = R.string.time_label_24_hour;
    public static final int mountPlateInfoTitle = R.string.mount_plate_info_title;
    public static final int mountPlateInfoMessage = R.string.mount_plate_info_message;
    public static final int neutralPositionHorizontal = R.string.neutral_horizontal;
    public static final int neutralPositionVertical = R.string.neutral_vertical;
    public static final int turnDirectionLeft = R.string.turn_left;
    public static final int turnDirectionRight = R.string.turn_right;
    public static final int transmitDataButton = R.string.transmit_data_button;
}
