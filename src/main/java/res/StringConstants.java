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
}
