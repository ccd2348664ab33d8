package de.eq3.ble.key.android.ui.journal;

import res.R;

import ble.command.UserListRequest;
import ble.command.LogRequestCommand;

import app.ui.log.LogAdapter;
import app.ui.base.BaseBluetoothActivity;
import app.core.TimeFormat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.eq3.ble.key.android.BluetoothLowEnergyApplication;
import de.eq3.ble.key.android.data.model.Origin;
import de.eq3.ble.key.android.data.model.keyble.Device;
import de.eq3.ble.key.android.data.model.keyble.LogEntry;
import de.eq3.ble.key.android.data.monitor.DeviceMonitor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Displays the protocol of a device.
 */
public class ProtocolActivity extends BaseBluetoothActivity
{
    private static final String EXTRA_DEVICE_ID = "EXTRA_DEVICE_ID";

    RecyclerView recyclerView;
    ProgressBar  progressBar;

    private String deviceId;
    private LogAdapter adapter;

    /**
     * These flags make each request go out only once per connection. They are reset on disconnect
     * so that both are requested again after reconnecting.
     */
    private boolean userInfoRequested;
    private boolean logRequested;

    /**
     * Once true, refreshEntries stops rebuilding the list. It is cleared again whenever the user
     * infos are not complete.
     */
    private boolean logListComplete;

    /**
     * Create the Intent, which can be used to start this activity for the given Device
     *
     * @param context  The application Context.
     * @param deviceId Id of the Device, whose protocol will be
     *                 displayed.
     * @return The Intent.
     */
    public static Intent createIntent(Context context, String deviceId)
    {
        Intent i = new Intent(context, ProtocolActivity.class);
        i.putExtra(EXTRA_DEVICE_ID, deviceId);
        return i;
    }

    public ProtocolActivity()
    {
        userInfoRequested = false;
        logRequested = false;
        logListComplete = false;
    }

    /**
     * Refresh the list entries with the information retrieved from the device.
     *
     * @param device The device, which we are displaying the protocol for.
     */
    private void refreshEntries(Device device)
    {
        ActionBar acBar = getSupportActionBar();
        if (acBar != null && device != null)
        {
            String deviceLabel = device.getLabel();
            if (deviceLabel == null)
                deviceLabel = "";
            acBar.setTitle(deviceLabel);
            acBar.setSubtitle(R.string.protocol_subtitle);
        }

        // Log entries are listed only once exactly 8 user infos are present. Otherwise the list is
        // emptied and the progress bar is shown.
        if (device != null && device.getUserInfos() != null && device.getUserInfos().size() == 8)
        {
            // The list is rebuilt until the device reports the log as complete.
            if (!logListComplete)
            {
                List<Object> adapterList = new ArrayList<Object>();
                Calendar currentStartOfDay = null;

                for (LogEntry entry : device.getLogEntryList())
                {
                    if (entry.getDate() != null)
                    {
                        Calendar startOfDay = TimeFormat.startOfDay(entry.getDate());

                        // Add a day header when the entry belongs to an earlier day than the previous one
                        if ((currentStartOfDay == null) || currentStartOfDay.after(startOfDay))
                        {
                            currentStartOfDay = startOfDay;
                            adapterList.add(startOfDay);

                        }
                        adapterList.add(entry);
                    }
                    else
                    {
                        // Entries without a date are skipped.
                        Log.d(getClass().getSimpleName(), "Missing date for entry: " + entry.toString());
                    }

                }
                // The list is rebuilt from scratch on every update until the log is complete, so
                // items received later are picked up.
                adapter.setItems(adapterList);

                if (device.isLogListComplete())
                {
                    progressBar.setVisibility(View.GONE);
                    logListComplete = true;
                }
            }
        }
        else
        {
            logListComplete = false;

            progressBar.setVisibility(View.VISIBLE);

            // Skips the update when the list is already empty.
            if( adapter.getItemCount() != 0 )
            {
                adapter.setItems(new ArrayList<Object>());
            }
        }
    }

    /**
     * Connects only after the base class reports Bluetooth ready.
     */
    @Override
    public void onBluetoothReady()
    {
        ((BluetoothLowEnergyApplication) getApp()).getConnectionManager().connect(deviceId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol);

        recyclerView = this.findViewById(R.id.protocol_list);
        progressBar = this.findViewById(R.id.protocol_progress);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null)
        {
            // The id comes from saved state first, then from the intent extras. Without an id, the
            // activity finishes.
            savedInstanceState = getIntent().getExtras();
        }

        if (savedInstanceState != null)
        {
            deviceId = savedInstanceState.getString(EXTRA_DEVICE_ID);

            if (deviceId != null)
            {
                // create adapter and initialise recyclerView
                this.adapter = new LogAdapter(this, null, this, deviceId);
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                recyclerView.setAdapter(this.adapter);

                // clear the log list on Device
                Device device = getPersistence().getDevice(deviceId);
                if (device != null)
                {
                    device.getLogEntryList().clear();
                    device.setLogListComplete(false);
                    device.setLogListAbort(false);
                }

                // initialise device monitor
                getLoaderManager().initLoader(0, null, new DeviceMonitor<Device>(this, deviceId){

                    public void onDeviceUpdate(Device d, Origin origin)
                    {
                        final Device device = d;

                        if (device.isConnected())
                        {
                            // Requests are ordered: user infos first, then the log. The log is
                            // requested only once all 8 user infos are present and the log is not
                            // complete yet.
                            if ( (device.getUserInfos().size() != 8) && !userInfoRequested)
                            {
                                // The list of user infos has not been fetched yet so do that first.
                                UserListRequest request = new UserListRequest();
                                ((BluetoothLowEnergyApplication)getApp()).getConnectionManager().sendCommand(ProtocolActivity.this.deviceId, request);
                                userInfoRequested = true;
                            }
                            else if ((device.getUserInfos().size() == 8) && !device.isLogListComplete() && !logRequested)
                            {
                                LogRequestCommand request = new LogRequestCommand(0);
                                ((BluetoothLowEnergyApplication)getApp()).getConnectionManager().sendCommand(ProtocolActivity.this.deviceId, request);
                                logRequested = true;
                            }
                        }
                        else
                        {
                            // request user info and log info after next connect
                            userInfoRequested = false;
                            logRequested = false;

                        }
                        // This runs on disconnect too, so the progress and the list reflect the
                        // device's current state.
                        refreshEntries(device);
                    }

                    @Override
                    public void onLoad(Device data, Origin origin)
                    {
                        onDeviceUpdate(data, origin);
                    }
                });
            }
            else
            {
                finish();
            }
        }
        else
        {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Reconnects on every resume, but only once permissions have been granted.
        if (permissionsGranted)
            ((BluetoothLowEnergyApplication) getApp()).getConnectionManager().connect(deviceId);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Coming back to an aborted transfer clears the mark and loads the log again from its start.
        Device device = getPersistence().getDevice(deviceId);
        if ((device != null) && device.isLogListAbort())
        {
            device.getLogEntryList().clear();
            device.setLogListAbort(false);
            logRequested = false;
        }
    }

    @Override
    protected void onStop()
    {
        Device device = getPersistence().getDevice(deviceId);
        // Leaving before the log is complete marks the transfer as aborted. onCreate or onRestart
        // clears this mark on the next start.
        if ((device != null) && !device.isLogListComplete())
        {
            device.setLogListAbort(true);
        }
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Stored under the intent key so onCreate restores it by the same path.
        outState.putString(EXTRA_DEVICE_ID, deviceId);
        super.onSaveInstanceState(outState);
    }
}
