package constants;

import res.R;

/** View ids of the setup wizard. */
public final class IdConstants {
    public static final int BOUNCY_LAYOUT = R.id.bouncyLayout;
    public static final int STEP_TEXT = R.id.wizardTitle;
    public static final int STEP_IMAGE = R.id.wizardIcon;
    public static final int STEP_BUTTON = R.id.okButton;
    public static final int STEP_PROGRESS = R.id.step_progress;
    public static final int NAME_INPUT = R.id.name_input;
    public static final int HELP_ICON = R.id.help_icon;
    public static final int PREVIEW_CONTAINER = R.id.preview_container;
    public static final int SCAN_STATUS_TEXT = R.id.scan_status_text;
    public static final int SCAN_HINT_TEXT = R.id.scan_hint_text;
    public static final int periodList = R.id.period_list;
    public static final int addPeriodButton = R.id.add_period_button;
    public static final int dayItem = R.id.day_item;
    public static final int dayTitle = R.id.day_title;
    public static final int dayChart = R.id.day_chart;
}
