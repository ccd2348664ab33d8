package res;

/** View ids. */
public final class IdConstants {
    public static final int input_field = R.id.input_field;
    public static final int clear_button = R.id.clear_button;
    public static final int EULA_WEB_VIEW = R.id.eula_web_view;
    public static final int EULA_SCROLL_VIEW = R.id.eula_scroll_view;
    public static final int ACCEPT_BUTTON = R.id.accept_button;
    public static final int VERSION_TEXT = R.id.version_text;
    public static final int WEBSITE_BUTTON = R.id.website_button;
    public static final int CONTACT_BUTTON = R.id.contact_button;
    public static final int PROTOCOL_LIST = R.id.protocol_list;
    public static final int PROTOCOL_PROGRESS = R.id.protocol_progress;
}
