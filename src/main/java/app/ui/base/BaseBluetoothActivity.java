/*
 * Takes an activity through the checks needed before Bluetooth Low Energy work can start, then
 * calls the subclass's onBluetoothReady. onStart resets the state and, from Android 12 on, first
 * asks for the scan and connect permissions. ensureBluetoothReady then asks the user to turn
 * Bluetooth on, and below Android 12 also asks for fine location and for location to be switched
 * on. Each step that waits on the user resumes in onActivityResult or onRequestPermissionsResult
 * by its request code: 1 enables Bluetooth, 2 asks for location permission, 3 opens location
 * settings and 4 asks for Bluetooth permissions. The application must be a
 * BluetoothLowEnergyApplication, as every cast here assumes.
 */
package app.ui.base;

import res.R;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import androidx.core.content.ContextCompat;

import de.eq3.ble.key.android.BluetoothLowEnergyApplication;
import de.eq3.ble.key.android.data.cache.Persistence;
import de.eq3.ble.key.android.data.cache.PersistenceProvider;

public abstract class BaseBluetoothActivity extends BaseActivity implements PersistenceProvider {
    /**
     * Becomes true only on the paths that call onBluetoothReady, and is reset on every onStart.
     */
    protected boolean permissionsGranted = false;
    private boolean bluetoothPermissionsHeld = false;
    /**
     * Limits the location prompt to one showing per activity instance, because onStart does not
     * reset this flag.
     */
    private boolean locationDialogShown = false;

    //permissions for android 12 and up
    public static final String[] requiredPermissions = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
    };

    /**
     * Location counts as on when either the GPS or the network provider is enabled. If neither is,
     * a message dialog is shown once. When that dialog stops, the location settings screen opens
     * with request code 3, and onActivityResult calls this method again on return.
     */
    private void checkLocationEnabled() {
        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // An exception from the provider query counts as that provider being off.
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            gps_enabled = false;
        }

        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            network_enabled = false;
        }

        if (gps_enabled || network_enabled) {
            permissionsGranted = true;
            onBluetoothReady();
        } else {
            if (!locationDialogShown) {
                String title = getString(R.string.location_disabled_title);
                String message = getString(R.string.location_disabled_message);
                DialogFragment dialog =
                        MessageDialogFragment.newInstanceWithStopCallback(title, message,
                                new MessageDialogFragment.StopCallback() {
                                    @Override
                                    public void onDialogStopped() {

                                        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivityForResult(settingsIntent, 3);
                                    }
                                });
                dialog.show(getSupportFragmentManager(), null);
                locationDialogShown = true;
            }
        }
    }

    /**
     * Runs once the permission step is done. Below Android 12, the fine location permission
     * (request code 2) and then the location switch are checked next. From Android 12 on,
     * Bluetooth being on is enough.
     */
    private void ensureBluetoothReady() {
        // A false result from isBluetoothEnabled is treated as Bluetooth being off. The system prompt
        // answers with code 1.
        if (!((BluetoothLowEnergyApplication) getApp()).isBluetoothEnabled()) {
            Intent btEnableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(btEnableIntent, 1);
        }
                else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                // needsLocationPermission returns true when the permission is missing, so a true
                // result here leads to the request.
                boolean hasPermission = needsLocationPermission();
                if (hasPermission) {
                    String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                    requestPermissions(permissions, 2);
                } else {
                    checkLocationEnabled();
                }
            } else {
                // permissionsGranted is set before onBluetoothReady, so isPermissionsGranted
                // already returns true inside it.
                permissionsGranted = true;
                onBluetoothReady();
            }
        }
    }

    public boolean isPermissionsGranted() {
        return permissionsGranted;
    }

    /**
     * Below Android 12 this stays false, because only the Android 12 permission path ever sets the
     * flag.
     */
    public boolean hasBluetoothPermissions() {
        return bluetoothPermissionsHeld;
    }

    /**
     * Called at the end of the readiness chain. Every onStart runs the chain again, so this can be
     * called again after a restart.
     */
    public abstract void onBluetoothReady();

    @Override
    public Persistence getPersistence() {
        return ((BluetoothLowEnergyApplication) getApp()).getPersistence();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Codes 1 and 3 come from the Bluetooth enable prompt and the location settings screen
        // that this class starts.
        switch (requestCode) {
            case 1:
                Log.d(getClass().getSimpleName(), "Enable BT response: " + resultCode);
                // Refusing to turn Bluetooth on shows a short toast and ends the activity.
                if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(this,
                            getString(R.string.bluetooth_not_enabled),
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    ((BluetoothLowEnergyApplication) getApp()).isBluetoothEnabled();

                    // Same steps as the else branch of ensureBluetoothReady, now that Bluetooth
                    // has been turned on.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        boolean hasPermission = needsLocationPermission();
                        if (hasPermission) {
                            String[] permissions = {
                                    Manifest.permission.ACCESS_FINE_LOCATION
                            };
                            requestPermissions(permissions, 2);
                        } else {
                            checkLocationEnabled();
                        }
                    } else {
                        permissionsGranted = true;
                        onBluetoothReady();
                    }
                }
                break;
            case 2:
                Log.d(getClass().getSimpleName(), "Enable Location permission response: " + resultCode);
                if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(this,
                            getString(R.string.location_permission_denied),
                            Toast.LENGTH_SHORT).show();
                } else {
                    checkLocationEnabled();
                }
                break;
            case 3:
                Log.d(getClass().getSimpleName(), "Enable Location feature response: " + resultCode);
                // Location is checked again whatever the settings screen returns. If it is still
                // off, the dialog does not come back, because locationDialogShown stays true.
                checkLocationEnabled();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        ((BluetoothLowEnergyApplication) getApp()).getConnectionManager().disconnectAll();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 2 and 4 continue the chain; any other code is only logged.
        switch (requestCode) {
            case 2:
                // An empty result array leaves every flag as it was, and the chain stops here.
                if (grantResults.length >= 1) {
                    Log.d(getClass().getSimpleName(), "Enable Location response: " + grantResults[0]);
                    // A denial shows a dismissible dialog and ends the chain, so onBluetoothReady
                    // is not called.
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        String title = getString(R.string.permission_denied_title);
                        String message = getString(R.string.location_permission_denied);
                        DialogFragment dialog = MessageDialogFragment.newInstanceWithPositiveButton(title, message);
                        dialog.setCancelable(true);
                        dialog.show(getSupportFragmentManager(), null);
                    } else {
                        checkLocationEnabled();
                    }
                }
                break;
            case 4:
                if (grantResults.length >= 1) {
                    Log.d(getClass().getSimpleName(), "Enable Location response: " + grantResults[0]);
                    // As with location, a denial shows a dismissible dialog and ends the chain
                    // without onBluetoothReady.
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        String title = getString(R.string.permission_denied_title);
                        String message = getString(R.string.bluetooth_permission_denied);
                        DialogFragment dialog = MessageDialogFragment.newInstanceWithPositiveButton(title, message);
                        dialog.setCancelable(true);
                        dialog.show(getSupportFragmentManager(), null);
                    } else {
                        // Set once the Bluetooth permissions are held, here and in
                        // hasMissingPermissions.
                        bluetoothPermissionsHeld = true;
                        ensureBluetoothReady();
                    }
                }
                break;
            default:
                Log.d(getClass().getSimpleName(), "Unexpected request code");
                break;
        }

    }

    /**
     * Returns true when ACCESS_FINE_LOCATION is not granted.
     */
    private boolean needsLocationPermission() {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both flags are cleared so that each start goes through the checks again, even when an
        // earlier start completed them.
        permissionsGranted = false;
        bluetoothPermissionsHeld = false;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 the scan and connect permissions are checked first. Request code 4
            // routes the user's answer to onRequestPermissionsResult.
            if (hasMissingPermissions()) {
                requestPermissions(requiredPermissions, 4);
            } else {
                ensureBluetoothReady();
            }
        } else {
            ensureBluetoothReady();
        }

    }

    /**
     * Returns true as soon as one permission is missing. When none is missing, it also sets
     * bluetoothPermissionsHeld.
     */
    private boolean hasMissingPermissions() {
        for (String permission: requiredPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        bluetoothPermissionsHeld = true;
        return false;
    }

}
