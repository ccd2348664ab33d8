package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Stand-in for the radio during a BLE scan: every {@link Lock} in range is reported, as a device
 * whose advertisement carries the name the scan filter asks for, posted on the main looper. A
 * connection to that device reaches the lock.
 */
@Implements(BluetoothLeScanner.class)
public class ShadowLockScanner extends ShadowBluetoothLeScanner {

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, final ScanCallback callback) {
        super.startScan(filters, settings, callback);
        for (final Lock lock : Host.locks) {
            // Settings such as scan mode and report delay are ignored here, and each lock gives
            // one result per filter, once, whereas a real scan with CALLBACK_TYPE_ALL_MATCHES
            // keeps reporting a device while it advertises.
            for (ScanFilter filter : filters) {
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lock.address);
                byte[] name = filter.getDeviceName().getBytes(StandardCharsets.UTF_8);
                byte[] advertisement = new byte[name.length + 2];
                advertisement[0] = (byte) (name.length + 1);
                advertisement[1] = 0x09;
                System.arraycopy(name, 0, advertisement, 2, name.length);
                shadowOf(device).setName(filter.getDeviceName());
                shadowOf(device).setGattConnectionInterceptor(lock::connected);
                // Signal strength is fixed at -60 and the timestamp at 0, where a real scan
                // reports measured values.
                final ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -60, 0);
                if (filter.matches(result)) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (getScanCallbacks().contains(callback)) {
                            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                        }
                    });
                }
            }
        }
    }
}
