/*
 * Binds an hour wheel and a minute wheel found among its children into a time picker whose minute
 * wheel moves in fixed steps and stores step indexes rather than minutes. The chosen time is
 * clamped to a configurable minimum and maximum. onFinishInflate must run before any setter that
 * touches the wheels: it sets their ranges and formatters and installs listeners that send every
 * wheel change through clampAndApply, which updates the AM/PM label and notifies the listener. An
 * optional extra minute step at hour 23 stands for 24:00 and is shown as 23:59.
 */
package de.eq3.ble.key.android.view;

import res.R;

import android.content.Context;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.NumberPicker.Formatter;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import app.core.TimeFormat;

public class CustomTimePicker extends LinearLayout {
    /** accept 24:00 as a time, shown as 23:59 */
    private boolean valid24 = false;

    public void set24Valid(boolean valid24) {
        this.valid24 = valid24;
    }

    public interface OnTimeChangedListener {
        public void onTimeChanged(int hours, int minutes);
    }

    NumberPicker hourPicker;
    NumberPicker minutePicker;

    TextView timeLabel;

    private int maxHour;

    private int maxMinute;

    private int minHour;

    private int minMinute;

    private int minuteStep = 15;

    private boolean is24Hour = false;

    public CustomTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private OnTimeChangedListener listener;

    /**
     * Reaches NumberPicker's private input field by reflection and removes its input filters. If
     * the field is missing or inaccessible, the exception is only printed and the filters stay.
     */
    private void clearInputFilters(NumberPicker picker) {
        try {
            Field mSelectorWheelPaintField = NumberPicker.class
                    .getDeclaredField("mInputText");
            mSelectorWheelPaintField.setAccessible(true);
            ((EditText) mSelectorWheelPaintField.get(picker)).setFilters(new InputFilter[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In 24-hour mode the label is a fixed string. Otherwise it shows the AM/PM text
     * TimeFormat.getAmPm gives for today at that time; minute 60 is mapped to 59 because a lenient
     * Calendar would roll 23:60 into the next day.
     */
    private void updateLabel(int hour, int minute) {
        if (timeLabel != null) {
            if (is24Hour) {
                timeLabel.setText(R.string.time_label_24_hour);
            } else {
                Calendar c = new GregorianCalendar(Locale.getDefault());
                c.set(Calendar.HOUR_OF_DAY, hour);
                if (minute == 60) {
                    c.set(Calendar.MINUTE, 59);
                } else {
                    c.set(Calendar.MINUTE, minute);
                }

                timeLabel.setText(TimeFormat.getAmPm(c.getTimeInMillis()));
            }
        }
    }

    /**
     * The maximum is checked before the minimum, so if the range is inverted the minimum wins.
     * When clamping, the wheels are moved with setDisplayedTime and the clamped values, not the
     * raw ones, go to the label and the listener.
     */
    private void clampAndApply(int hour, int minute) {
        if (hour > maxHour) {
            setDisplayedTime(maxHour, maxMinute);
            hour = maxHour;
            minute = maxMinute;
        } else if (hour == maxHour && minute > maxMinute) {
            setDisplayedTime(maxHour, maxMinute);
            hour = maxHour;
            minute = maxMinute;
        }
        if (hour < minHour) {
            setDisplayedTime(minHour, minMinute);
            hour = minHour;
            minute = minMinute;
        } else if (hour == minHour && minute < minMinute) {
            setDisplayedTime(minHour, minMinute);
            hour = minHour;
            minute = minMinute;
        }

        updateLabel(hour, minute);

        if (listener != null) {
            listener.onTimeChanged(hour, minute);
        }
    }

    public void setDisplayedTime(int hours, int minutes) {
        // With a 15 minute step the minute wheel normally runs from 0 to 3. At hour 23 with 24:00
        // allowed it gains index 4, which stands for 60 and is formatted as 59.
        if (hours >= 23 && valid24) {
            minutePicker.setMaxValue(60 / minuteStep);
        } else {
            minutePicker.setMaxValue(60 / minuteStep - 1);
        }

        // Integer division turns minutes into a wheel index, so times between steps round down: 37
        // becomes index 2, shown as 30.
        minutes = minutes / minuteStep;

        hourPicker.setValue(hours);
        minutePicker.setValue(minutes);

        updateLabel(hours, minutes);
    }

    public int getHours() {
        return hourPicker.getValue();
    }

    public int getMinutes() {
        // Converts the index back to minutes, so the 24:00 slot returns 60.
        return minutePicker.getValue() * minuteStep;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        is24Hour = DateFormat.is24HourFormat(getContext());

        hourPicker = (NumberPicker) findViewById(R.id.hour);
        minutePicker = (NumberPicker) findViewById(R.id.minute);

        timeLabel = (TextView) findViewById(R.id.time_label);

        maxHour = 23;
        // A maximum of 23:60 keeps the 24:00 slot reachable without it being clamped back.
        maxMinute = 60;

        minHour = 0;
        minMinute = 0;

        minutePicker.setOnValueChangedListener(new OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal,
                    int newVal) {
                int hour = hourPicker.getValue();
                int minutes = newVal * minuteStep;

                clampAndApply(hour, minutes);
            }
        });

        minutePicker.setFormatter(new Formatter() {

            @Override
            public String format(int value) {
                value *= minuteStep;

                if (value == 60) {
                    value = 59;
                }

                final String fmt;

                fmt = "%02d";

                return String.format(fmt, value);
            }
        });

        OnValueChangeListener hourListener = new OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal,
                    int newVal) {

                if (newVal >= 23 && valid24) {
                    minutePicker.setMaxValue(60 / minuteStep);
                } else {
                    // The extra slot exists only on hour 23, so it is removed when moving away
                    // from 23. Other hour changes leave the range as it is.
                    if (oldVal == 23) {
                        // old value was max -> toggle to max-1
                        minutePicker.setMaxValue(60 / minuteStep - 1);
                    }
                }

                int hour = newVal;
                int minutes = minutePicker.getValue() * minuteStep;
                clampAndApply(hour, minutes);
            }
        };

        clearInputFilters(hourPicker);
        clearInputFilters(minutePicker);

        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(60 / minuteStep - 1);

        hourPicker.setFormatter(new Formatter() {

            @Override
            public String format(int value) {

                return TimeFormat.formatHour(getContext(), value);
            }
        });

        // The hour wheel stops at 0 and 23, while the minute wheel wraps, so scrolling past the
        // last minute returns to 00 without changing the hour.
        hourPicker.setWrapSelectorWheel(false);
        minutePicker.setWrapSelectorWheel(true);

        hourPicker.setOnValueChangedListener(hourListener);
    }

    public void setMaxHour(int hourOfDay) {
        maxHour = hourOfDay;
    }

    public void setMaxMinute(int minute) {
        maxMinute = minute;
    }

    /**
     * Splits a minute count into hour and minute bounds: setMaxTime(90) gives maxHour 1 and
     * maxMinute 30.
     */
    public void setMaxTime(int minutes) {
        maxHour = minutes / 60;
        maxMinute = minutes - (maxHour * 60);
    }

    public void setMinHour(int hourOfDay) {
        minHour = hourOfDay;
    }

    public void setMinMinute(int minute) {
        minMinute = minute;
    }

    public void setMinTime(int minutes) {
        minHour = minutes / 60;
        minMinute = minutes - (minHour * 60);
    }

    public void setMinuteStepSize(int size) {
        minuteStep = size;
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        this.listener = listener;
    }

    public void setTime(int minutes) {
        int hour = minutes / 60;
        int minute = minutes - (hour * 60);

        // 1440 minutes becomes 23:60 when 24:00 is allowed and 0:00 otherwise. Other values pass
        // through unchanged.
        if (hour == 24 && valid24) {
            hour = 23;
            minute = 60;
        } else if (hour == 24) {
            hour = 0;
        }

        setDisplayedTime(hour, minute);
    }
}
