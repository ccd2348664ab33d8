package res;

/** Layout resource ids. */
public final class LayoutConstants {
    public static final int dialog_input = R.layout.dialog_input;
    public static final int ACTIVITY_EULA = R.layout.activity_eula;
    public static final int ACTIVITY_INFO_HELP = R.layout.activity_info_help;
    public static final int ACTIVITY_PROTOCOL = R.layout.activity_protocol;
    public static final int l = R.layout.user_list;
    public static final int K = R.layout.user_item;
    public static final int i = R.layout.user_detail;
    public static final int ACTIVITY_USER_PROFILE = R.layout.activity_user_profile;
    public static final int activityUserProfileDay = R.layout.activity_user_profile_day;
    public static final int dialogDayPicker = R.layout.dialog_day_picker;
    public static final int fragmentPeriodEdit = R.layout.fragment_period_edit;
    public static final int listItemPeriod = R.layout.list_item_period;
    public static final int listItemPeriodHeader = R.layout.list_item_period_header;
    public static final int fragmentNeutralPosition = R.layout.fragment_neutral_position;
    public static final int fragmentTurnDirection = R.layout.fragment_turn_direction;
    public static final int fragmentLockTurns = R.layout.fragment_lock_turns;
    public static final int updateProgress = R.layout.update_progress;
    public static final int activitySettings = R.layout.activity_settings;
    public static final int dialogLockTurns = R.layout.dialog_lock_turns;
    public static final int dialogNeutralPosition = R.layout.dialog_neutral_position;
    public static final int dialogTurnDirection = R.layout.dialog_turn_direction;
    public static final int ACTIVITY_AUTOMATIC_LOCK_SETTINGS = R.layout.activity_automatic_lock_settings;
}
