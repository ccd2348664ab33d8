/*
 * Reads the lock's automatic re-lock program, shows one lock time and one unlock time in two time
 * pickers, and writes a changed program back when the user leaves. A DeviceMonitor loader reports
 * device updates: while no schedule has been read, a connected device without a program gets a
 * request, and updatePickers copies the returned slots into the pickers and into
 * savedStartTime/savedEndTime. Once both saved values are set, later updates no longer touch the
 * pickers, so user edits are kept. The back key and the up arrow both call saveSchedule, which
 * compares the pickers with the saved values and sends a new program only if they differ.
 */
package de.eq3.ble.key.android.ui.settings;

import res.R;

import ble.command.AutoRelockProgRequest;
import ble.command.AutoRelockProgSet;

import app.ui.base.BaseBluetoothActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import de.eq3.ble.key.android.BluetoothLowEnergyApplication;
import de.eq3.ble.key.android.data.model.Origin;
import de.eq3.ble.key.android.data.model.keyble.AutoRelockProg;
import de.eq3.ble.key.android.data.model.keyble.AutoRelockProgTime;
import de.eq3.ble.key.android.data.model.keyble.Device;
import de.eq3.ble.key.android.data.monitor.DeviceMonitor;
import de.eq3.ble.key.android.view.CustomTimePicker;

import java.util.Arrays;

/**
 * This activity allows the user to configure the time slots of the
 * automatic re-lock program of the lock.
 */
public class AutomaticLockSettingsActivity extends BaseBluetoothActivity
{
    private static final String EXTRA_DEVICE_ID = "EXTRA_DEVICE_ID";

    /**
     * Times are minutes since midnight; -1 means the program has not been read from the lock yet.
     */
    private int savedStartTime;
    private int savedEndTime;
    private String deviceId;

    CustomTimePicker startPicker;
    CustomTimePicker endPicker;


    public AutomaticLockSettingsActivity()
    {
        // Starting at -1 keeps saveSchedule from sending anything before the lock's program is
        // known.
        savedStartTime = -1;
        savedEndTime = -1;
    }

    /**
     * Create an Intent for the given Device
     *
     * @param context  Application context
     * @param deviceId Device Id of the Device, to which the configuration
     * belongs.
     * @return The Intent.
     */
    public static Intent createIntent(Context context, String deviceId)
    {
        Intent i = new Intent(context, AutomaticLockSettingsActivity.class);
        i.putExtra(EXTRA_DEVICE_ID, deviceId);
        return i;
    }

    /**
     * Check if the start and end time have already been read from the lock.
     *
     * @return True if both times are known, false otherwise.
     */
    private boolean hasSavedSchedule()
    {
        // Both values are set together in updatePickers, so this becomes true on the first program
        // read.
        return savedStartTime != -1 && savedEndTime != -1;
    }

    /**
     * Send a request for the current scheduled locks to be retrieved from the
     * lock.
     */
    private void requestAutoRelock()
    {
        AutoRelockProgRequest autoRelockProgRequest = new AutoRelockProgRequest();
        ((BluetoothLowEnergyApplication)getApp()).getConnectionManager().sendCommand(deviceId, autoRelockProgRequest);
    }

    /**
     * Save the scheduled locks configured in the UI.
     */
    private void saveSchedule()
    {
        if (!hasSavedSchedule())
            return;

        // The program always holds six slots; unused slots are filled with default
        // AutoRelockProgTime objects.
        AutoRelockProgTime[] times = new AutoRelockProgTime[6];
        // Converts the picker to minutes since midnight, for example 22:30 becomes 22 * 60 + 30 =
        // 1350.
        int displayedStart = startPicker.getHours() * 60 + startPicker.getMinutes();
        int displayedEnd = endPicker.getHours() * 60 + endPicker.getMinutes();

        boolean hasAutoRelockProg = false;

        // only save if something changed
        if (displayedStart == savedStartTime && displayedEnd == savedEndTime)
        {
            // Leaving with unchanged pickers sends no command to the lock.
            return;
        }
        else
        {
            // start or end is 0: only a single time slot is saved
            if (displayedStart == 0 || displayedEnd == 0)
            {
                int time = 0;
                boolean state = false;

                // A start of 0 stores only the end time with state false; otherwise only the start
                // time is stored with state true.
                if (displayedStart == 0)
                    time = displayedEnd;
                else
                {
                    time = displayedStart;
                    state = true;
                }

                times[0] = new AutoRelockProgTime();
                times[0].setTimeOfDay(time);
                times[0].setState(state);
                Arrays.fill(times, 1, 6, new AutoRelockProgTime());

                // For example, start 0 and end 480 gives one slot at 480 with state false and
                // hasAutoRelockProg true.
                hasAutoRelockProg = !state;
            }
            else
            {
                int firstTime = 0;
                int secondTime = 0;
                boolean firstState = true;
                boolean secondState = true;

                // The two slots are written in ascending time order, each keeping the state of the
                // picker it came from.
                if (displayedStart < displayedEnd)
                {
                    firstTime = displayedStart;
                    secondTime = displayedEnd;
                    secondState = false;
                }
                else if (displayedStart > displayedEnd)
                {
                    // For example, start 22:00 (1320) and end 06:00 (360) gives slot 0 = 360 with
                    // state false and slot 1 = 1320 with state true, plus hasAutoRelockProg true.
                    firstTime = displayedEnd;
                    secondTime = displayedStart;
                    firstState = false;
                    hasAutoRelockProg = true;
                }
                else
                {
                    // Reached when both times are equal but differ from the saved ones; both slots
                    // keep state true.
                    firstTime = displayedStart;
                    secondTime = displayedEnd;
                    hasAutoRelockProg = true;
                }

                times[0] = new AutoRelockProgTime();
                times[0].setTimeOfDay(firstTime);
                times[0].setState(firstState);

                times[1] = new AutoRelockProgTime();
                times[1].setTimeOfDay(secondTime);
                times[1].setState(secondState);
                Arrays.fill(times, 2, 6, new AutoRelockProgTime());
            }

            // The program is sent once here; the saved values are not updated afterwards.
            AutoRelockProg prog = new AutoRelockProg(hasAutoRelockProg, times);
            AutoRelockProgSet programSet = new AutoRelockProgSet(prog);

            // dispatch
            ((BluetoothLowEnergyApplication)getApp()).getConnectionManager().sendCommand(deviceId, programSet);
        }
    }

    /**
     * Update the pickers with the time slots retrieved from the actual lock.
     *
     * @param device The device to query the locks from.
     */
    private void updatePickers(Device device)
    {
        ActionBar acBar = getSupportActionBar();
        if (acBar != null)
        {
            // With a label, the device name is the title and the screen name the subtitle; without
            // one, the screen name is the title.
            String label = device.getLabel();

            if (label != null)
            {
                acBar.setTitle(label);
                acBar.setSubtitle(R.string.automatic_lock_title);
            }
            else
            {
                acBar.setTitle(R.string.automatic_lock_title);
                acBar.setSubtitle(null);
            }
        }

        // get autorelock timeranges if connected
        if (device.isConnected())
        {
            AutoRelockProg prog = device.getAutoRelockProg();

            if (prog != null)
            {
                // Nothing is changed unless the device is connected and has a program with slot
                // times, so the saved values can stay at -1.
                AutoRelockProgTime[] progTimes = prog.getTimes();

                if (progTimes != null)
                {
                    int actualLockedTime = 0;
                    int actualUnlockedTime = 0;
                    // Slots are read in order until the first unused one, and a later used slot
                    // overwrites an earlier one with the same state.
                    for (int i = 0; i < progTimes.length; ++i)
                    {
                        if (progTimes[i].isTimeUsed())
                        {
                            if( progTimes[i].isState() )
                            {
                                // State true is read as the start (lock) time and state false as
                                // the end (unlock) time, which matches how saveSchedule writes
                                // them.
                                actualLockedTime = progTimes[i].getTimeOfDay();
                            }
                            else
                            {
                                actualUnlockedTime = progTimes[i].getTimeOfDay();
                            }
                        }
                        else
                        {
                            // No more time slots
                            break;
                        }
                    }

                    // If no slot is used, both values become 0, which still counts as a read
                    // schedule.
                    savedStartTime = actualLockedTime;
                    savedEndTime = actualUnlockedTime;

                    // For example, 1350 minutes gives 1350 / 60 = 22 hours and 1350 % 60 = 30
                    // minutes.
                    int startHours = savedStartTime / 60;
                    int startMinutes = savedStartTime % 60;
                    int endHours = savedEndTime / 60;
                    int endMinutes = savedEndTime % 60;

                    startPicker.setDisplayedTime(startHours, startMinutes);
                    endPicker.setDisplayedTime(endHours, endMinutes);
                }
            }
        }
    }

    //region Callbacks
    @Override
    public void onBackPressed()
    {
        // Saving runs before the activity closes, so any change is sent while this screen still
        // holds the device id.
        saveSchedule();
        super.onBackPressed();
    }

    /**
     * Connects to the lock by its id; the monitor then sees the connected device and requests the
     * program.
     */
    @Override
    public void onBluetoothReady()
    {
        ((BluetoothLowEnergyApplication) getApp()).getConnectionManager().connect(deviceId);
    }
    //endregion

    //region Life Cyle

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_automatic_lock_settings);

        // query members
        startPicker = this.findViewById(R.id.start_time_picker);
        endPicker = this.findViewById(R.id.end_time_picker);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // On a fresh start the intent extras are read; on recreation, the id stored by
        // onSaveInstanceState is used.
        if (savedInstanceState == null)
            savedInstanceState = getIntent().getExtras();

        if (savedInstanceState != null)
        {
            deviceId = savedInstanceState.getString(EXTRA_DEVICE_ID);

            if (deviceId != null)
            {
                // Without a device id no monitor starts, so hasSavedSchedule stays false and
                // saveSchedule sends nothing.
                getLoaderManager().initLoader(0, null, new DeviceMonitor<Device>(this, deviceId){
                    public void onDeviceUpdate(Device d, Origin origin)
                    {
                        // After the first successful read, updates are ignored so that new device
                        // data does not overwrite the user's picker values.
                        if (!hasSavedSchedule())
                        {
                            final Device device = d;
                            // get autorelock timeranges if connected
                            if (device.isConnected() && (device.getAutoRelockProg() == null))
                            {
                                // A request is sent only while the device has no program; the
                                // reply arrives as a later device update.
                                requestAutoRelock();
                            }

                            updatePickers(device);
                        }
                    }

                    @Override
                    public void onLoad(Device data, Origin origin)
                    {
                        // The first load goes through the same path as later updates.
                        onDeviceUpdate(data, origin);
                    }
                });
            }
        }
    }
    //endregion

    //region Events
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                // The up arrow saves just like the back key before it closes the screen.
                saveSchedule();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    //endregion

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Stored under the intent key so onCreate restores it by the same path.
        outState.putString(EXTRA_DEVICE_ID, deviceId);
        super.onSaveInstanceState(outState);
    }
}
