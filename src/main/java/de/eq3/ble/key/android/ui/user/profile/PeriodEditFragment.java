/*
 * Edits the start or end of the period that the host activity has in focus, using one
 * CustomTimePicker that switches between the two. The period is fetched from the host on every
 * use, so the picker listeners write straight into the activity's object. notifyChanged then has
 * the host redraw and refreshes the labels. Two marker rows swap layout params to show which bound
 * is being edited. onCreateView must run before onViewCreated calls showPickerMode(0), because
 * that method reads the saved params and listeners. With no host attached, edits land in a
 * throwaway Period.
 */
package de.eq3.ble.key.android.ui.user.profile;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.TimeFormat;
import app.ui.base.BaseFragment;

import de.eq3.ble.key.android.view.CustomTimePicker;

import java.util.Date;
import java.util.List;

import listener.PeriodFragmentListener;
import res.R;

/**
 * Ein Fragment, um eine Periode zu editieren.
 */
public class PeriodEditFragment
        extends BaseFragment
        implements PeriodFragmentListener {

    /**
     * A single picker serves both bounds; showPickerMode swaps its limits and its listener.
     */
    CustomTimePicker timePicker;

    View startRow;

    View endRow;

    TextView startLabel;

    TextView endLabel;

    /**
     * startParams keeps the layout's original params of startRow; endParams is a full-width bar
     * 4dp high at the bottom.
     */
    private FrameLayout.LayoutParams startParams;
    private FrameLayout.LayoutParams endParams;

    /**
     * Both listeners are created once in onCreateView; showPickerMode attaches one of them at a
     * time.
     */
    private CustomTimePicker.OnTimeChangedListener startListener;
    private CustomTimePicker.OnTimeChangedListener endListener;

    /**
     * Ändert die Zeit-Picker-Moduse.
     *
     * @param mode
     *            0=START_TIME_PICKER; 1=END_TIME_PICKER.
     */
    private void showPickerMode(int mode) {

        // Fetched on each call, so the picker reflects the host's current focused period.
        final Period period = getEditedPeriod();

        switch (mode) {

        case 0: { // START_TIME_PICKER
            // Hide the starts title.
            // Ändere die Orders.
            this.startRow.setLayoutParams(this.endParams);
            // In start mode, startRow gets the 4dp bottom-bar params and endRow gets the original
            // ones; mode 1 does the reverse.
            this.endRow.setLayoutParams(this.startParams);
            // Set buildParams for time picker.
            this.timePicker.setOnTimeChangedListener(null);
            // The listener was removed just above, so setting the time and the limits here does
            // not fire onStartTimeChanged and write back into the period.
            this.timePicker.setTime(period.getStartMinute());
            this.timePicker.setMinHour(0);
            this.timePicker.setMinMinute(0);
            // The start is kept at least five minutes before the end, e.g. an end of 960 allows a
            // start up to 955.
            this.timePicker.setMaxTime(period.getEndMinute() - 5);
            // Attached last, so only user changes from now on reach the period.
            this.timePicker.setOnTimeChangedListener(this.startListener);
        }
            break;
        case 1: { // END_TIME_PICKER
            // Show the end title.
            // Periode ändert sich, neue Display-Elemente einfügen.
            this.startRow.setLayoutParams(this.startParams);
            this.endRow.setLayoutParams(this.endParams);
            // Set buildParams for time picker.
            this.timePicker.setOnTimeChangedListener(null);
            this.timePicker.setTime(period.getEndMinute());
            // The end is kept at least five minutes after the start, e.g. a start of 720 allows an
            // end from 725.
            this.timePicker.setMinTime(period.getStartMinute() + 5);
            this.timePicker.setMaxHour(23);
            this.timePicker.setMaxMinute(60);
            this.timePicker.setOnTimeChangedListener(this.endListener);
        }
            break;
        }
    }

    /**
     * Konvertiert Density-Indep Pixel in Pixel.
     *
     * @param dp
     *            die Density-Indep Pixel.
     * @return die Pixel.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // For example, 4dp at a density factor of 2 gives 8px; the cast drops any fraction.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        return px;
    }

    /**
     * Liefert die Host-Activity.
     *
     * @return die Host-Activity.
     */
    private UserProfileDayActivity getHostActivity() {
        // The cast throws ClassCastException under any other host activity, and returns null when
        // the fragment is detached.
        return (UserProfileDayActivity) getActivity();
    }

    /**
     * @return die Periode, die zur Zeit editiert wird.
     */
    private Period getEditedPeriod() {
        final UserProfileDayActivity hostActivity = getHostActivity();
        if (hostActivity != null) {
            return hostActivity.getFocusedPeriod();
        }

        // Changes made to this fallback object are discarded.
        return new Period();
    }

    private void onStartClicked(View v) {
        showPickerMode(0);
    }

    private void onEndClicked(View v) {
        showPickerMode(1);
    }

    /**
     * Start-Zeit hat sich gerändert.
     *
     * @param hourOfDay
     *            Stunde.
     * @param minute
     *            Minute.
     */
    private void onStartTimeChanged(int hourOfDay, int minute) {
        final Period period = getEditedPeriod();
        // The picked time becomes minutes of the day, e.g. 13:35 gives 815.
        period.setStartMinute(hourOfDay * 60 + minute);

        notifyChanged();
    }

    /**
     * End-Zeit hat sich geändert.
     *
     * @param hourOfDay
     *            Stunde.
     * @param minute
     *            Minute.
     */
    private void onEndTimeChanged(int hourOfDay, int minute) {
        final Period period = getEditedPeriod();
        period.setEndMinute(hourOfDay * 60 + minute);

        notifyChanged();
    }

    /**
     * Aktualisiert die Anzeigen.
     */
    private void notifyChanged() {
        final UserProfileDayActivity hostActivity = getHostActivity();
        if (hostActivity != null) {
            hostActivity.refreshViews();
        }

        // The labels are refreshed after the host, so both show the same values.
        updateLabels();
    }

    /**
     * The picker reads the period on demand, so changes to the list need no action here.
     */
    @Override
    public void onPeriodsChanged(List periods) {
        // Tu etzze nüschts.
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_period_edit, container, false);
        this.startRow = view.findViewById(R.id.period_edit_start_marker);
        this.endRow = view.findViewById(R.id.period_edit_end_marker);
        this.timePicker = (CustomTimePicker) view.findViewById(R.id.period_edit_time_picker);
        this.startLabel = (TextView) view.findViewById(R.id.period_edit_start_time);
        this.endLabel = (TextView) view.findViewById(R.id.period_edit_end_time);
        view.findViewById(R.id.period_edit_start_select)
                .setOnClickListener(v -> onStartClicked(v));
        view.findViewById(R.id.period_edit_end_select)
                .setOnClickListener(v -> onEndClicked(v));

        this.timePicker.set24Valid(true);
        // Five-minute steps match the five-minute gap that showPickerMode enforces between start
        // and end.
        this.timePicker.setMinuteStepSize(5);
        // Params für New-Status.
        this.startParams = (FrameLayout.LayoutParams) this.startRow.getLayoutParams();
        // endParams must exist before the first showPickerMode call.
        this.endParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(4), Gravity.BOTTOM);

        this.startListener = (hourOfDay, minute) -> onStartTimeChanged(hourOfDay, minute);
        this.endListener = (hourOfDay, minute) -> onEndTimeChanged(hourOfDay, minute);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Removes the listener so the picker stops writing into the period once the view is torn
        // down.
        this.timePicker.setOnTimeChangedListener(null);

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateLabels();
        // Every new view opens in start-time mode.
        showPickerMode(0);
    }

    void updateLabels() {
        final Period period = getEditedPeriod();

        // Start.
        final Date startDate = TimeFormat.minutesToDate(period.getStartMinute());
        final String startTimeFormatted = TimeFormat.formatDateWithPad(getActivity(),
                startDate.getTime());
        startLabel.setText(startTimeFormatted);

        // End.
        final int endValue = period.getEndMinute() == 1440 ? period.getEndMinute() - 1
                : period.getEndMinute();
        // An end of 1440, the end of the day, is shown as minute 1439; other ends are shown
        // unchanged.
        final Date endDate = TimeFormat.minutesToDate(endValue);
        final String endTimeFormatted = TimeFormat.formatDateWithPad(getActivity(),
                endDate.getTime());
        endLabel.setText(endTimeFormatted);
    }
}
