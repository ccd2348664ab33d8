package constants;

import res.R;

/** String resource ids of the setup wizard. */
public final class StringConstants {
    public static final int HELP_TITLE = R.string.help_title;
    public static final int HELP_MESSAGE = R.string.help_message;
    public static final int CAMERA_PERMISSION_TITLE = R.string.camera_permission_title;
    public static final int CAMERA_PERMISSION_MESSAGE = R.string.camera_permission_message;
    public static final int SCAN_HINT = R.string.scan_hint;
    public static final int PAIRING_ERROR_TITLE = R.string.pairing_error_title;
    public static final int ALREADY_PAIRED_MESSAGE = R.string.already_paired_message;
    public static final int MAXIMUM_USERS_MESSAGE = R.string.maximum_users_message;
    public static final int PAIRING_FAILED_MESSAGE = R.string.pairing_failed_message;
    public static final int RESTART_BUTTON = R.string.restart;
    public static final int RETRY_BUTTON = R.string.retry;
    public static final int EXIT_BUTTON = R.string.exit;
    public static final int CANCEL_BUTTON = R.string.cancel;
    public static final int STEP_BUTTON_LABEL = R.string.done;
    public static final int mountingWizardLabel = R.string.mounting_wizard_label;
    public static final int updateWizardLabel = R.string.update_wizard_label;
}
