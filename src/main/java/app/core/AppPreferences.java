/*
 * Stores a few one-time UI flags and the accepted EULA version in one private SharedPreferences
 * file named "prefs". Each getter pairs with a setter through a shared key string, so renaming a
 * key in only one of the two methods would lose the stored value.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    private SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public boolean isEulaAccepted(String version) {
        // The check is an exact string match against the single stored version, so accepting "2"
        // makes isEulaAccepted("1") false again.
        return preferences.getString("accepted_eula_version", "").equals(version);
    }

    public boolean isProfileActionHelpSeen() {
        return preferences.getBoolean("profile_action_help_seen", false);
    }

    public boolean isRootDetectDialogDismissed() {
        return preferences.getBoolean("root_detect_dialog_dismissed", false);
    }

    public boolean isUserActionHelpSeen() {
        return preferences.getBoolean("user_action_help_seen", false);
    }

    public void setAcceptedEulaVersion(String version) {
        // This overwrites the previously accepted version, and apply() writes to disk
        // asynchronously while updating the in-memory value at once.
        preferences.edit().putString("accepted_eula_version", version).apply();
    }

    public void setProfileActionHelpSeen() {
        preferences.edit().putBoolean("profile_action_help_seen", true).apply();
    }

    public void setRootDetectDialogDismissed() {
        preferences.edit().putBoolean("root_detect_dialog_dismissed", true).apply();
    }

    public void setUserActionHelpSeen() {
        preferences.edit().putBoolean("user_action_help_seen", true).apply();
    }
}
