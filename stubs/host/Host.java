/*
 * Holds the run's shared state in two static collections: the locks in range, which lockAt
 * searches by address, and the controller behind each opened screen, which returnTo and turn need
 * to drive its lifecycle. before() clears the locks and sets up Bluetooth, permissions, the key
 * store provider and AsyncTask work that runs inline; after() clears both collections. Only
 * screens opened through open() can be returned to or turned.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone around the app under Robolectric: Bluetooth switched on, the permissions the app asks
 * the user for granted, the key store stand-in installed and the lock stand-ins in range. A test
 * rule, and the start command's setup; the shadows it relies on are named in
 * robolectric.properties.
 */
public class Host extends ExternalResource {

    static final List<Lock> locks = new ArrayList<>();
    private static final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

    static Lock lockAt(String address) {
        for (Lock lock : locks) {
            if (lock.address.equals(address)) {
                return lock;
            }
        }
        return null;
    }

    @Override
    protected void before() {
        locks.clear();
        KeyStoreStandIn.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the phone's background threads finish their work before the main thread goes on
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Override
    protected void after() {
        locks.clear();
        screens.clear();
        KeyStoreStandIn.uninstall();
    }

    /** Puts a new lock in range; the seed makes its address, card key and serial number. */
    public Lock lockInRange(long seed) {
        Lock lock = new Lock(seed);
        locks.add(lock);
        return lock;
    }

    /** Takes a lock out of range, or brings it back. */
    public void inRange(Lock lock, boolean inRange) {
        locks.remove(lock);
        if (inRange) {
            locks.add(lock);
        }
    }

    /** Lets the phone run for the given time: posted work, timeouts and the locks' answers. */
    public static void idle(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /**
     * Starts the app from its launcher entry in the manifest, as the phone's launcher does; a
     * screen that finishes at once in favour of another is followed to that one.
     */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        while (activity.isFinishing() && shadowOf(app).peekNextStartedActivity() != null) {
            activity = next();
        }
        return activity;
    }

    /** Hands the result of a finished screen to the screen that started it for a result. */
    public void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle(1000);
    }

    /** The user leaves a screen for another and comes back to it. */
    public void returnTo(Activity screen) {
        screens.get(screen).pause().stop().restart().start().resume();
        idle(1000);
    }

    /** The user turns the phone: the screen is made again from the state it saved. */
    public Activity turn(Activity screen) {
        ActivityController<? extends Activity> controller = screens.remove(screen).recreate();
        screens.put(controller.get(), controller);
        idle(1000);
        return controller.get();
    }

    /** Opens the screen the app asked for last, as the phone does. */
    public Activity next() {
        return open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Opens a screen with the given intent, as the phone does for the app's startActivity. */
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            screens.put(controller.get(), controller);
            idle(1000);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
