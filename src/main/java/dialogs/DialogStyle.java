/*
 * Colours the positive, negative and neutral buttons of an alert dialog with the app's accent
 * colour.
 */
package dialogs;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import res.R;

/** The app's look for alert dialogs: buttons in the accent colour. */
public final class DialogStyle {

    public static void apply(AlertDialog dialog) {
        int color = ContextCompat.getColor(dialog.getContext(), R.color.accent);
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            // A button the dialog lacks, or any button before the dialog is created, comes back
            // null and is skipped, so apply has to run after show.
            if (button != null) {
                button.setTextColor(color);
            }
        }
    }
}
