package constants;

import res.R;

/** Layout resource ids of the setup wizard. */
public final class LayoutConstants {
    public static final int FRAGMENT_NAME_ENTRY = R.layout.fragment_name_entry;
    public static final int FRAGMENT_PAIRING_PROGRESS = R.layout.fragment_pairing_progress;
    public static final int FRAGMENT_QR_SCAN = R.layout.fragment_qr_scan;
    public static final int fragmentUserProfileDay = R.layout.fragment_user_profile_day;
    public static final int itemUserProfileDay = R.layout.item_user_profile_day;
}
