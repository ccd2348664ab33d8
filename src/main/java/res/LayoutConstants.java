package res;

/** Layout resource ids. */
public final class LayoutConstants {
    public static final int dialog_input = R.layout.dialog_input;
    public static final int ACTIVITY_EULA = R.layout.activity_eula;
    public static final int ACTIVITY_INFO_HELP = R.layout.activity_info_help;
    public static final int ACTIVITY_PROTOCOL = R.layout.activity_protocol;
}
