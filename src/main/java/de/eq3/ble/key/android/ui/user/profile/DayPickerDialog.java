/*
 * Shows an AlertDialog with seven checkboxes, one per weekday, and reports the checked weekdays to
 * a listener when OK is tapped. newInstance stores the profile's own day and the listener before
 * the dialog is built. configureDialog inflates the layout and wires the buttons, then labels the
 * boxes from DayOfWeek.values() in declaration order, disabling the box of the stored day.
 * onPositiveClick walks the same index pairing of days and boxes, so it relies on configureDialog
 * having filled both arrays. Cancel only dismisses, with no callback.
 */
package de.eq3.ble.key.android.ui.user.profile;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import app.core.TimeFormat;
import app.ui.base.BaseDialogFragment;

import de.eq3.ble.key.android.data.model.keyble.DayOfWeek;

import java.util.HashSet;
import java.util.Set;

import res.R;

/**
 * Ein Picker-Dialog für Wochentage.
 */
public class DayPickerDialog
        extends BaseDialogFragment {

    public interface DaysSelectionListener {

        /**
         * Gets the checked days as an array built from a HashSet, so the order need not follow the
         * week; an empty array is passed when nothing is checked.
         */
        void onDaysSelected(DayOfWeek... days);
    }

    /**
     * Erzeugt eine neue Instanz.
     *
     * @param existingDay
     *            der existierende Wochentag.
     * @param listener
     *            der Auswahl-Listener.
     * @return der Dialog.
     */
    public static DayPickerDialog newInstance(DayOfWeek existingDay,
            DaysSelectionListener listener) {
        final DayPickerDialog dialog = new DayPickerDialog();
        // Stored before the dialog is built, because configureDialog reads it to disable the
        // matching checkbox.
        dialog.setDay(existingDay);
        dialog.setListener(listener);
        return dialog;
    }

    /**
     * Index i holds the checkbox shown for DayOfWeek.values()[i]; configureDialog fills it from
     * day_picker_1 to day_picker_7.
     */
    AppCompatCheckBox[] checkBoxes = new AppCompatCheckBox[7];
    /**
     * With a null day, equals never matches, so every checkbox stays enabled.
     */
    private DayOfWeek day;
    /**
     * Null until configureDialog runs.
     */
    private DayOfWeek[] days;

    private DaysSelectionListener listener;

    private void onPositiveClick(DialogInterface dialog, int id) {
        // Without a listener, the checked boxes are not read at all.
        if (this.listener != null) {
            // Gewählte Wochentage auslesen.
            Set<DayOfWeek> days = new HashSet<>();
            // The loop stops at the shorter of the two arrays, so only paired day and checkbox
            // entries are read.
            for (int i = 0; i < this.days.length && i < this.checkBoxes.length; i++) {
                final DayOfWeek dayOfWeek = this.days[i];
                final AppCompatCheckBox checkBox = this.checkBoxes[i];
                if (checkBox.isChecked()) {
                    days.add(dayOfWeek);
                }
            }
            this.listener.onDaysSelected(
                    days.toArray(new DayOfWeek[days.size()]));
        }

    }

    @Override
    protected void configureDialog(AlertDialog.Builder dialogBuilder) {

        // Wochentage-Layout einrichten.
        View dialogView = inflateView(R.layout.dialog_day_picker);

        this.checkBoxes[0] = (AppCompatCheckBox) dialogView.findViewById(R.id.day_picker_1);
        this.checkBoxes[1] = (AppCompatCheckBox) dialogView.findViewById(R.id.day_picker_2);
        this.checkBoxes[2] = (AppCompatCheckBox) dialogView.findViewById(R.id.day_picker_3);
        this.checkBoxes[3] = (AppCompatCheckBox) dialogView.findViewById(R.id.day_picker_4);
        this.checkBoxes[4] = (AppCompatCheckBox) dialogView.findViewById(R.id.day_picker_5);
        this.checkBoxes[5] = (AppCompatCheckBox) dialogView.findViewById(R.id.day_picker_6);
        this.checkBoxes[6] = (AppCompatCheckBox) dialogView.findViewById(R.id.day_picker_7);

        dialogBuilder.setView(dialogView);

        dialogBuilder.setCancelable(true);
        dialogBuilder.setTitle(R.string.day_picker_title);
        // A null listener on the negative button just closes the dialog without calling back.
        dialogBuilder.setNegativeButton(R.string.cancel, null);
        dialogBuilder.setPositiveButton(R.string.ok,
                (dialog, id) -> DayPickerDialog.this.onPositiveClick(dialog, id));

        // Checkboxen beschriften. Der Wochentag des Profils darf nicht auswählbar sein.
        this.days = DayOfWeek.values();
        // Each box gets the localized weekday name for its index, e.g. box 0 for the first enum
        // constant.
        for (int i = 0; i < this.days.length && i < this.checkBoxes.length; i++) {
            final DayOfWeek dayOfWeek = this.days[i];
            final AppCompatCheckBox checkBox = this.checkBoxes[i];
            checkBox.setText(TimeFormat.getWeekdayName(getActivity(), dayOfWeek));
            checkBox.setEnabled(!dayOfWeek.equals(this.day));
        }
    }

    /**
     * @param listener
     *            der neue Wert für listener.
     */
    public void setListener(DaysSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * @param day
     *            der neue Wert für day.
     */
    public void setDay(DayOfWeek day) {
        // The day must be set before the dialog view is created, because configureDialog reads it
        // then.
        this.day = day;
    }
}
