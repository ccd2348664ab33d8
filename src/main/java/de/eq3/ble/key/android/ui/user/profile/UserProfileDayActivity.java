package de.eq3.ble.key.android.ui.user.profile;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;

import app.core.TimeFormat;
import app.ui.base.BaseBluetoothActivity;

import de.eq3.ble.key.android.BluetoothLowEnergyApplication;
import de.eq3.ble.key.android.data.model.Origin;
import de.eq3.ble.key.android.data.model.keyble.DayOfWeek;
import de.eq3.ble.key.android.data.model.keyble.Device;
import de.eq3.ble.key.android.data.model.keyble.UserInfo;
import de.eq3.ble.key.android.data.model.keyble.UserProgDay;
import de.eq3.ble.key.android.data.monitor.DeviceMonitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import listener.PeriodFragmentListener;
import res.R;

/**
 * Diese Activity zeigt die Timings f체r einen Wochentag.
 */
public class UserProfileDayActivity extends BaseBluetoothActivity {
    /**
     * Der aktuelle Fragment. Bei Benachrichtigung durch das Gerät muss dieser informiert werden.
     */
    private PeriodFragmentListener currentFragment;
    /**
     * Guards currentFragment so that a device update sent through notifyCurrentFragment and a
     * fragment switch in showFragment see the same value.
     */
    private final ReentrantLock fragmentLock = new ReentrantLock();

    UserProfileChartView chartView;
    TextView summaryView;

    private String deviceId;
    private int userNumber;

    /**
     * Der Tag der Woche, für den das Profil ist.
     */
    private DayOfWeek dayOfWeek;

    /**
     * Die Timings. Diese können sich ggf. ändern, sollten aber nicht gebackupt werden.
     */
    private ArrayList<Period> periods = new ArrayList<>(0);

    /**
     * Die Timings, mitgeliefert von der Starter-Activity. Nur als Referenz.
     */
    private ArrayList<Period> originalPeriods = new ArrayList<>(0);

    /**
     * Das Backup der Daten. Darauf soll als Referenz zugegriffen werden.
     */
    private ArrayList<Period> backupPeriods = new ArrayList<>(0);

    /**
     * Wurden die Periodendaten schon einmal geladen? Wir brauchen sie nicht wiederholt laden.
     */
    private boolean periodsLoaded = false;
    private Period focusedPeriod;
    private PeriodMerger periodMerger;

    private PeriodEditFragment editFragment;

    private UserProfileDayFragment listFragment;

    /**
     * Benachrichtigt den aktuellen Fragment über die Änderungen.
     *
     * @param periods
     */
    private void notifyCurrentFragment(List periods) {
        fragmentLock.lock();
        try {
            if (this.currentFragment != null) {
                this.currentFragment.onPeriodsChanged(periods);
            }
        } finally {
            fragmentLock.unlock();
        }
    }

    /**
     * Erzeugt den Intent für diese Activity.
     *
     * @param context
     *            der Kontext.
     * @param deviceId
     *            die Identifikation des Geräts.
     * @param userNumber
     *            die Benutzernummer.
     * @param dayOfWeek
     *            der Tag, für den das Profil erzeugt werden soll.
     * @return der Intent.
     */
    public static Intent createIntent(Context context, String deviceId, int userNumber,
            DayOfWeek dayOfWeek) {
        final Intent intent = new Intent(context, UserProfileDayActivity.class);
        intent.putExtra("EXTRA_DEVICE_ID", deviceId);
        intent.putExtra("EXTRA_USER_NUMBER", userNumber);
        intent.putExtra("EXTRA_PROFILE_DAY_OF_WEEK", dayOfWeek);
        return intent;
    }

    /**
     * Backup der Periodendaten machen.
     */
    private void copyPeriods(ArrayList<Period> periodsSource, ArrayList<Period> periodsTarget) {
        // Clears the target, then fills it with clones, so later edits to Periods in one list
        // never change the other list. Period.clone never throws, so every element is copied.
        periodsTarget.clear();
        for (Iterator<Period> iterator = periodsSource.iterator(); iterator
                .hasNext();) {
            final Period period = iterator.next();
            try {
                final Period period2 = (Period) period.clone();
                periodsTarget.add(period2);
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handele Back-Navigation.
     *
     * @return true, wenn die Back-Navigation schon komplett gehandhabt ist.
     */
    private boolean handleBackNavigation() {
        final FragmentManager fragmentManager = getFragmentManager();
        // A back-stack entry exists only while the edit fragment is shown, because the root list
        // fragment is added without one.
        if (fragmentManager.getBackStackEntryCount() != 0) {
            // Sicherstellen, dass nur die Daten verarbeitet werden, wenn ein Fragment zum
            // editieren da ist.
            if (this.periods != null && this.focusedPeriod != null) {
                // Periods mergen.
                this.periodMerger.mergePeriods(this.periods);
                // ArrayList.equals compares the Periods by start and end minute. The snackbar
                // appears only when editing or merging changed a value.
                if (!this.periods.equals(this.backupPeriods)) {
                    showUndoSnackbar();
                }
                // Focus-Periode l林chen, wir brauchen sie nicht mehr.
                this.focusedPeriod = null;
                // Anzeigenupdate.
                refreshViews();
            }

            // super.onBackPressed pops the edit fragment afterwards. Clearing this lets
            // showFragment add the edit fragment again later.
            this.currentFragment = null;
            return true;
        }

        // Reached only when the root fragment is on top, just before the Activity finishes, so the
        // result reflects the final list.
        setResultData();

        return false;
    }

    private void setResultData() {
        // Compares values with the list loaded from the device. A list whose edits were all undone
        // or reverted yields RESULT_CANCELED.
        if (!this.periods.equals(this.originalPeriods)) {
            Intent data = new Intent();
            data.putParcelableArrayListExtra("ACTIVITY_RESULT_PROFILE_DAY_CHANGE_DATA_NEW_PERIODS",
                    this.periods);
            data.putParcelableArrayListExtra("ACTIVITY_RESULT_PROFILE_DAY_CHANGE_DATA_ORIGINAL_PERIODS",
                    this.originalPeriods);
            data.putExtra("ACTIVITY_RESULT_PROFILE_DAY_CHANGE_DATA_DAY_OF_WEEK", this.dayOfWeek);
            setResult(Activity.RESULT_OK, data);

        } else {
            setResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Zeigt ein Fragment an.
     *
     * @param fragment
     *            der Fragment.
     * @param rootFragment
     *            true, wenn das Fragment der Root-Fragment ist.
     * @param animate
     *            true, wenn eine Animation gezeigt werden soll.
     * @return true, wenn das Fragment wirklich getauscht wurde.
     */
    private boolean showFragment(Fragment fragment, boolean rootFragment, boolean animate) {
        this.fragmentLock.lock();
        try {
            // The same instance is already current, so nothing is added. addPeriod relies on the
            // false result to skip its backup and new period.
            if (fragment == this.currentFragment) {
                return false;
            }

            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            if (animate) {
                transaction.setCustomAnimations(R.animator.period_enter, 0, 0,
                        R.animator.period_pop_exit);
            }
            // Uses add, not replace, so the list fragment stays underneath. Popping the back stack
            // removes the edit fragment again.
            transaction.add(R.id.user_profile_day_fragment_container, fragment, rootFragment ? "LIST" : "EDIT_PERIOD");
            // The root fragment gets no back-stack entry, so back on it finishes the Activity.
            if (!rootFragment) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
            // The fragment must implement PeriodFragmentListener, or this cast throws after the
            // transaction is already committed.
            this.currentFragment = (PeriodFragmentListener) fragment;
            return true;
        } finally {
            this.fragmentLock.unlock();
        }
    }

    /**
     * Zeigt eine Snackbar, um die letzte Wochen-Änderung rückgängig machen zu können.
     */
    private void showUndoSnackbar() {
        final Snackbar snackbar = Snackbar.make(findViewById(R.id.user_profile_day_snackbar_anchor),
                R.string.periods_changed, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.undo, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Das Backup-Zeug zurück in die Inhalte kopieren.
                copyPeriods(backupPeriods, periods);
                // Anzeigenaktualisierung.
                refreshViews();
            }
        });
        snackbar.show();
    }

    /**
     * Aktualisiert den focusPeriod-Indikator.
     */
    private void updateFocusedPeriod() {
        if (this.focusedPeriod != null) {
            this.chartView.setFocusedPeriod(this.focusedPeriod);
        } else {
            this.chartView.clearFocusedPeriod();
        }
    }

    /**
     * Lädt die Perioden des Wochentags aus dem Gerät, sofern sie noch nicht geladen wurden.
     *
     * @param device
     *            das Gerät.
     */
    private void loadPeriods(Device device) {
        // periodsLoaded is set only once the day is found in the profile. Until then every loader
        // delivery tries again, and later deliveries never overwrite edits in progress.
        if (!this.periodsLoaded) {

            // Lade-Stil beschreibung.
            String summary = "";

            if (device != null && device.getUserInfos() != null) {
                final Map<DayOfWeek, UserProgDay> weekProfileMap = device.getSingleUserWeekProfile();
                // Haben wir das Profil für den Tag?
                if (weekProfileMap != null && weekProfileMap.containsKey(this.dayOfWeek)) {

                    final UserProgDay userProgDay = weekProfileMap.get(this.dayOfWeek);

                    // Timings einstellen.
                    this.originalPeriods = new ArrayList<>(PeriodConverter.toPeriods(userProgDay));
                    // periods receives clones, so edits leave originalPeriods as the unchanged
                    // reference that setResultData compares against.
                    copyPeriods(this.originalPeriods, this.periods);
                    // Summary anpassen.
                    summary = TimeFormat.getWeekdayName(this, this.dayOfWeek);
                    this.periodsLoaded = true;
                }
            }

            // Runs even when the day is missing, showing an empty chart and a blank summary.
            this.chartView.setPeriodList(this.periods);
            updateFocusedPeriod();
            this.summaryView.setText(summary);

            notifyCurrentFragment(this.periods);
        }
    }

    @Override
    public void onBluetoothReady() {
        ((BluetoothLowEnergyApplication) getApp()).getConnectionManager().connect(this.deviceId);
    }

    public Period getFocusedPeriod() {
        return this.focusedPeriod;
    }

    public void refreshViews() {
        updateFocusedPeriod();
        this.chartView.invalidate();
        this.listFragment.onPeriodsChanged(periods);
    }

    /**
     * Acts only when the edit fragment was actually shown. The backup is taken before the new
     * period is added, so undo removes it again.
     */
    void addPeriod() {
        // Wieder zum EditeModus wechseln.
        if (showFragment(this.editFragment, false, true)) {
            // Das Backup-Zeug beschreiben.
            copyPeriods(this.periods, this.backupPeriods);
            // Neue Periode anlegen.
            this.focusedPeriod = new Period(720, 16 * 60);
            // The new period runs from minute 720 to 960, which is 12:00 to 16:00, and is the one
            // the edit fragment changes.
            this.periods.add(this.focusedPeriod);
            // Anzeigenaktualisierung.
            refreshViews();

        }
    }

    /**
     * Entfernt eine Periode.
     *
     * @param position
     *            die Position der Periode.
     * @param period
     *            die Periode.
     */
    public void removePeriod(final int position, final Period period) {
        // Das Backup-Zeug beschreiben.
        copyPeriods(this.periods, this.backupPeriods);

        // Undo-Snackbar.
        showUndoSnackbar();
        // Eintrag löschen.
        this.periods.remove(period);
        // Anzeigenaktualisierung.
        refreshViews();
    }

    /**
     * Focussiere eine Periode und erlaube gleich eine Editierung.
     *
     * @param position
     *            die Position der Periode.
     * @param period
     *            die Periode.
     */
    public void focusPeriod(int position, Period period) {
        // Das Backup-Zeug beschreiben.
        copyPeriods(this.periods, this.backupPeriods);

        // Wieder zum EditeModus wechseln.
        this.focusedPeriod = this.periods.get(position);
        // Anzeigenaktualisierung.
        updateFocusedPeriod();
        // focusedPeriod is the element stored in periods, not a copy, so the edit fragment changes
        // the list in place. The backup taken above keeps the prior values for undo.
        this.chartView.invalidate();
        // If the edit fragment is already current, nothing is added, but the focus and backup
        // above have still changed.
        showFragment(this.editFragment, false, true);
    }

    @Override
    public void onBackPressed() {
        // The return value is ignored. super.onBackPressed always runs, either popping the edit
        // fragment or finishing the Activity after the result was set.
        handleBackNavigation();

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_profile_day);
        this.chartView = (UserProfileChartView) findViewById(R.id.user_profile_day_chart);
        this.summaryView = (TextView) findViewById(R.id.user_profile_day_summary);

        this.periodMerger = new PeriodMerger();

        // Argumente per Bundle oder per Intent bekommen.
        Bundle bundle = savedInstanceState;
        // Saved state takes precedence over the launching Intent. Both use the keys written by
        // createIntent and onSaveInstanceState.
        if (bundle == null) {
            bundle = getIntent().getExtras();
        }
        if (bundle != null) {
            this.deviceId = bundle.getString("EXTRA_DEVICE_ID");
            // Is 0 when the extra is absent.
            this.userNumber = bundle.getInt("EXTRA_USER_NUMBER");
            this.dayOfWeek = (DayOfWeek) bundle.getSerializable("EXTRA_PROFILE_DAY_OF_WEEK");
        }

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            final Device device = getPersistence().getDevice(this.deviceId);
            if (device != null && device.getLabel() != null) {
                actionBar.setTitle(device.getLabel());
                final UserInfo userInfo = device.getUserInfos().get(this.userNumber);
                if (userInfo != null && userInfo.getUserName() != null) {
                    actionBar.setSubtitle(userInfo.getUserName());
                }
            } else {
                actionBar.setTitle(R.string.default_device_title);
            }
        }

        this.listFragment = (UserProfileDayFragment) getFragmentManager()
                .findFragmentByTag("LIST");
        if (this.listFragment == null) {
            this.listFragment = new UserProfileDayFragment();
        }
        this.editFragment = (PeriodEditFragment) getFragmentManager()
                .findFragmentByTag("EDIT_PERIOD");
        if (this.editFragment == null) {
            this.editFragment = new PeriodEditFragment();
        }

        // Setze die Liste erneut.
        showFragment(this.listFragment, true, false);

        // Every loader delivery calls loadPeriods, but only the first one that finds the day fills
        // the lists.
        final DeviceMonitor<Device> userInfoMonitor = new DeviceMonitor<Device>(this, deviceId) {

            @Override
            public void onLoad(Device data, Origin origin) {
                loadPeriods(data);
            }
        };
        getLoaderManager().initLoader(0, null, userInfoMonitor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            this.onBackPressed();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onBluetoothReady connects as well. Here the connection is repeated on every resume once
        // permissions are granted.
        if (this.permissionsGranted) {
            ((BluetoothLowEnergyApplication) getApp()).getConnectionManager().connect(deviceId);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("EXTRA_DEVICE_ID", deviceId);
        outState.putInt("EXTRA_USER_NUMBER", this.userNumber);
        outState.putSerializable("EXTRA_PROFILE_DAY_OF_WEEK", this.dayOfWeek);

        super.onSaveInstanceState(outState);
    }
}
