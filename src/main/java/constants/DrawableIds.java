package constants;

import res.R;

/** Drawable resource ids of the setup wizard. */
public final class DrawableIds {
    public static final int WELCOME_STEP_ICON = R.drawable.welcome_step_icon;
    public static final int START_STEP_ICON = R.drawable.start_step_icon;
    public static final int HELP_STEP_ICON = R.drawable.help_step_icon;
    public static final int PAIRING_STEP_ICON = R.drawable.pairing_step_icon;
    public static final int BUTTON_STEP_ICON = R.drawable.button_step_icon;
}
