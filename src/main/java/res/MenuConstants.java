package res;

/** Menu resource ids. */
public final class MenuConstants {
    public static final int c = R.menu.user_other;
    public static final int d = R.menu.user_own;
    public static final int USER_PROFILE_ACTION_MODE = R.menu.user_profile_action_mode;
}
