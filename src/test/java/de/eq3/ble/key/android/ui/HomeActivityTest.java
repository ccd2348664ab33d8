/*
 * Drives the main screen and the licence screen through the shared Host rule, which launches
 * activities, advances time with Host.idle and hands back the activity a step opened with
 * host.next. The UserSteps helpers pair simulated Lock objects, start the app past the licence and
 * tap views. Each test then checks what the user sees and, where a command goes out, the state of
 * the Lock object. Persistence is read through the application object, so a stored choice is
 * checked where the app keeps it and not only on screen.
 */
package de.eq3.ble.key.android.ui;

import static host.UserSteps.acceptLicence;
import static host.UserSteps.pairedLock;
import static host.UserSteps.startAndAccept;
import static host.UserSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.core.DeviceLabelComparator;
import app.ui.devices.AutoConnectDialog;

import de.eq3.ble.key.android.BluetoothLowEnergyApplication;
import de.eq3.ble.key.android.data.model.keyble.Device;
import de.eq3.ble.key.android.ui.info.EulaActivity;
import de.eq3.ble.key.android.ui.info.InfoHelpActivity;
import de.eq3.ble.key.android.ui.info.OpenSourceLicenseActivity;

import host.Host;
import host.Lock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import res.R;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Rule
    public final Host host = new Host();

    /**
     * The application under test, cast to its own class so persistence can be read directly; it is
     * shared with the Host rule, which works on the same Robolectric application.
     */
    private final BluetoothLowEnergyApplication app = (BluetoothLowEnergyApplication) RuntimeEnvironment.getApplication();

    @Test
    public void licenceGatesTheFirstStartOnly() {
        // On the first start the launcher leads to the licence, and its accept button stays
        // disabled until acceptLicence has done whatever the screen requires.
        Activity first = host.launch();
        assertTrue(first instanceof EulaActivity);
        Button accept = first.findViewById(R.id.accept_button);
        assertFalse(accept.isEnabled());

        HomeActivity home = acceptLicence(host, (EulaActivity) first);
        // a task of its own, so back does not return to the licence
        assertTrue((home.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A second launch after acceptance goes straight to the main screen, so the acceptance
        // must have been stored.
        assertTrue(host.launch() instanceof HomeActivity);
    }

    @Test
    public void mainScreenListsThePairedLockAndItsButtonsMoveIt() {
        Lock lock = pairedLock(host, 1, "Front door");
        HomeActivity home = startAndAccept(host);
        // Gives the app 3000 ms of idle time so the list and the status line are filled before
        // they are read.
        Host.idle(3000);

        ListView list = home.findViewById(R.id.device_list);
        TextView status = home.findViewById(R.id.lock_status);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Front door: locked", status.getText().toString());

        // Each button press updates the status text synchronously enough to be checked right after
        // tap, and the open and lock steps are also checked on the Lock object itself.
        tap(home.findViewById(R.id.unlock_button));
        assertEquals("Front door: unlocked", status.getText().toString());
        tap(home.findViewById(R.id.open_button));
        assertEquals("Front door: opened", status.getText().toString());
        assertEquals(Lock.OPENED, lock.lockStatus);
        tap(home.findViewById(R.id.lock_button));
        assertEquals("Front door: locked", status.getText().toString());
        assertEquals(Lock.LOCKED, lock.lockStatus);
    }

    @Test
    public void locksWithoutALabelAreListedAfterTheOthers() {
        Device unnamed = new Device();
        Device back = new Device();
        back.setLabel("Back door");
        // Sorts both input orders so the result cannot come from a stable sort keeping the
        // original order: the labelled device must come first either way.
        for (List<Device> devices : Arrays.asList(Arrays.asList(unnamed, back), Arrays.asList(back, unnamed))) {
            List<Device> sorted = new ArrayList<>(devices);
            Collections.sort(sorted, new DeviceLabelComparator());
            assertSame(back, sorted.get(0));
        }
        // Two devices that both lack a label compare as equal, giving 0.
        assertEquals(0, new DeviceLabelComparator().compare(unnamed, new Device()));
    }

    @Test
    public void infoShowsTheAppsVersion() {
        HomeActivity home = startAndAccept(host);

        shadowOf(home).clickMenuItem(R.id.menu_info);
        // Opening the info menu item starts InfoHelpActivity, which host.next returns as the next
        // activity.
        InfoHelpActivity info = (InfoHelpActivity) host.next();

        assertEquals("Version: 1.0", ((TextView) info.findViewById(R.id.version_text)).getText().toString());
    }

    @Test
    public void autoConnectChoiceIsStored() {
        Lock front = pairedLock(host, 1, "Front door");
        Lock back = pairedLock(host, 2, "Back door");
        HomeActivity home = startAndAccept(host);

        shadowOf(home).clickMenuItem(R.id.menu_auto_connect);
        Host.idle(100);
        // The activity is exchanged through host.turn, and the dialog is then looked up in the
        // returned activity's fragments, so the AutoConnectDialog must be present there; if none
        // is found, dialog stays null and the next lookup fails.
        home = (HomeActivity) host.turn(home);
        AlertDialog dialog = null;
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AutoConnectDialog) {
                dialog = (AlertDialog) ((AutoConnectDialog) fragment).getDialog();
            }
        }
        RadioGroup group = dialog.findViewById(R.id.auto_connect_group);
        // The radio buttons carry the locks' labels, so the choice is made by label text and not
        // by position.
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            if (button.getText().toString().equals("Back door")) {
                button.performClick();
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);

        // Only the lock chosen in the dialog is stored with auto connect, and the other stays off.
        assertTrue(app.getPersistence().getDevice(back.address).isAutoConnect());
        assertFalse(app.getPersistence().getDevice(front.address).isAutoConnect());
    }

    @Test
    public void licencesOpenSourceLinkOpensTheLicences() {
        EulaActivity eula = (EulaActivity) host.launch();
        WebView page = eula.webView;
        // The licence page is loaded as URL-encoded data, so it is decoded before the link is
        // searched.
        String html = URLDecoder.decode(shadowOf(page).getLastLoadData().data, StandardCharsets.UTF_8);
        // Takes the first href whose target contains open_source and captures it without the
        // quotes.
        Matcher link = Pattern.compile("href=\"([^\"]*open_source[^\"]*)\"").matcher(html);
        assertTrue(link.find());

        // The WebViewClient answers true, so the WebView does not load the link itself, and the
        // app opens the licence screen instead.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1)));
        OpenSourceLicenseActivity licences = (OpenSourceLicenseActivity) host.next();

        assertTrue(((TextView) licences.findViewById(R.id.license_text)).getText().toString().contains("Apache License"));
    }
}
