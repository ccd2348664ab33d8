/*
 * Plays the user's part in the tests, and every step ends with Host.idle so that posted work and
 * the locks' answers run before the test looks again. startAndAccept leads from launch through the
 * licence screen to the home screen. Locks are paired directly through the connection manager
 * rather than through the wizard. The remaining helpers click views and read or find the dialog
 * the current screen shows.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.eq3.ble.key.android.BluetoothLowEnergyApplication;
import de.eq3.ble.key.android.data.model.keyble.ErrorCode;
import de.eq3.ble.key.android.ui.HomeActivity;
import de.eq3.ble.key.android.ui.info.EulaActivity;
import de.eq3.ble.key.android.view.ListenableScrollView;

import org.robolectric.RuntimeEnvironment;

import res.R;

/** What a user does on the way to the screen a test is about. */
public final class UserSteps {

    /**
     * Reads the licence to its end and accepts it. Robolectric's WebView renders nothing, so the
     * page first gets the height a real one gives the licence.
     */
    public static HomeActivity acceptLicence(Host host, EulaActivity eula) {
        eula.webView.setMinimumHeight(3000);
        Host.idle(100);
        ListenableScrollView scroll = eula.findViewById(R.id.eula_scroll_view);
        Button accept = eula.findViewById(R.id.accept_button);
        // This scrolls to the furthest position: with a child bottom of 3000 and a scroll view 800
        // high, it goes to y 2200. The accept button must be enabled only then.
        scroll.scrollTo(0, scroll.getChildAt(0).getBottom() - scroll.getHeight());
        assertTrue(accept.isEnabled());
        accept.performClick();
        // Accepting starts the home screen, which host.next then opens.
        return (HomeActivity) host.next();
    }

    /** Starts the app the first time and accepts the licence. */
    public static HomeActivity startAndAccept(Host host) {
        return acceptLicence(host, (EulaActivity) host.launch());
    }

    /** Pairs a lock in range with the connection manager, as the setup wizard does. */
    public static Lock pairedLock(Host host, long seed, String label) {
        return pair(host.lockInRange(seed), label);
    }

    public static Lock pair(Lock lock, String label) {
        BluetoothLowEnergyApplication app = (BluetoothLowEnergyApplication) RuntimeEnvironment.getApplication();
        // Pairing uses the lock's card key and must return NO_ERROR; three seconds let it finish
        // before the caller goes on.
        assertEquals(ErrorCode.NO_ERROR, app.getConnectionManager().pairDevice(lock.address, lock.cardKey, label));
        Host.idle(3000);
        return lock;
    }

    /** Taps the shown view with the given text, as a user taps an action mode's item. */
    public static void tapText(View root, String text) {
        // Only a shown view whose text matches exactly is clicked. The search walks the whole tree
        // and clicks every match, not just the first.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text) && root.isShown()) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                tapText(((ViewGroup) root).getChildAt(i), text);
            }
        }
        // Every call, nested ones too, idles 100 ms, so a tree of 20 views adds two seconds of
        // phone time.
        Host.idle(100);
    }

    /** The dialog the screen shows. */
    public static AlertDialog dialog(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only a dialog that is still showing counts; with none the result is null, which
            // SetupWizardActivityTest relies on after a dismissal.
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog().isShowing()) {
                return (AlertDialog) ((DialogFragment) fragment).getDialog();
            }
        }
        return null;
    }

    /** The message of the dialog the screen shows; the dialog is then dismissed. */
    public static String dialogMessage(FragmentActivity activity) {
        AlertDialog dialog = dialog(activity);
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Dismissing lets later taps reach the screen and makes dialog() return null again.
        dialog.dismiss();
        return message;
    }

    public static void tap(View view) {
        // A disabled view fails the test instead of being clicked silently, and one second of
        // idling follows each tap.
        assertTrue(view.isEnabled());
        view.performClick();
        Host.idle(1000);
    }
}
