/*
 * Reads the device's setup code with the camera. Once camera permission is granted, startCamera
 * opens the camera and a preview whose frames are scanned for barcodes, while a loop refocuses
 * about once a second. The first symbol matching codePattern supplies address, key and device
 * name. The camera is then released, a status line appears, the data goes to the setup activity,
 * and the wizard continues two seconds later. onPause releases the camera and onStart opens it
 * again.
 */
package wizard.steps;

import res.R;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.ui.base.MessageDialogFragment;

import camera.CameraPreview;
import androidx.core.content.ContextCompat;
import wizard.StepResult;
import wizard.WizardFragment;

import de.eq3.ble.key.android.ui.wizard.setup.SetupWizardActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class QrScanFragment extends WizardFragment implements
        Camera.PreviewCallback
{
    private CameraPreview preview;
    private Camera camera;
    ImageScanner scanner;
    FrameLayout previewContainer;
    TextView statusText;
    TextView hintText;

    private boolean scanning = true;
    private Handler handler;
    private Image scanImage;

    /**
     * Matches 'M', 12 uppercase hex characters as group 1 (address), 'K', 32 uppercase hex
     * characters as group 2 (key), then 10 uppercase letters or digits as group 3 (device name).
     * find() accepts this anywhere inside longer symbol text, and lowercase hex does not match.
     */
    private static final Pattern codePattern = Pattern
            .compile("M([A-F0-9]{12})K([A-F0-9]{32})([A-Z0-9]{10})");

    static {
        // Loads the native library once, when the class is first initialised.
        System.loadLibrary("iconv");
    }

    /**
     * Any exception from Camera.open, such as the camera being in use, yields null, which
     * startCamera treats as no camera.
     */
    public static Camera openCamera() {
        Camera c = null;
        try {
            c = Camera.open();
        } catch (Exception e) {
        }

        return c;
    }

    private void releaseCamera() {
        if (camera != null) {
            // Clearing scanning first stops the autofocus loop from calling into a camera that is
            // about to be released.
            scanning = false;
            previewContainer.removeView(preview);
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    private void startCamera() {
        camera = openCamera();
        if (camera != null) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            scanning = true;
            // The image is sized once from the preview size, and each frame's bytes are set into
            // it in onPreviewFrame.
            scanImage = new Image(size.width, size.height, "Y800");
            preview = new CameraPreview(getActivity(), camera, this, autoFocusCallback);
            previewContainer.addView(preview);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflateLayout(R.layout.fragment_qr_scan, inflater, container);

        previewContainer = view.findViewById(R.id.preview_container);
        statusText = (TextView) view.findViewById(R.id.scan_status_text);
        hintText = (TextView) view.findViewById(R.id.scan_hint_text);
        handler = new Handler();

        scanner = new ImageScanner();
        // A density of 3 makes the scanner sample every third pixel column and row, trading detail
        // for speed.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        hintText.setText(R.string.scan_hint);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        scanImage.setData(data);
        int result = scanner.scanImage(scanImage);

        if (result != 0) {
            SymbolSet syms = scanner.getResults();

            String address = null;
            String key = null;
            String deviceName = null;

            for (Symbol sym : syms) {
                String symbolData = sym.getData();

                Matcher matcher = codePattern.matcher(symbolData);

                if (matcher.find() && matcher.groupCount() >= 3) {
                    address = matcher.group(1);
                    key = matcher.group(2);
                    deviceName = matcher.group(3);

                    break;
                }
            }

            if (address != null && key != null && deviceName != null) {

                // Frames and the refocus loop are stopped before the camera is released, so a
                // matched code is handled once.
                scanning = false;
                camera.setPreviewCallback(null);
                camera.stopPreview();
                releaseCamera();

                statusText.setVisibility(View.VISIBLE);

                ((SetupWizardActivity) getWizardActivity()).setDeviceData(address, key, deviceName);
                // The two-second delay leaves the status text visible before the wizard continues.
                // The step is skipped if the fragment has lost its activity by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (getWizardActivity() != null) {
                            ((SetupWizardActivity) getWizardActivity()).dispatchResult(StepResult.CONTINUE);
                        }
                    }
                }, 2000);
            }
        }
    }

    private Runnable autoFocusRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (scanning) {
                camera.autoFocus(autoFocusCallback);
            }
        }
    };

    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Each autofocus completion, successful or not, schedules the next attempt one second
            // later, and the attempts continue until scanning is false.
            handler.postDelayed(autoFocusRunnable, 1000);
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode) {
        // Code 1 matches the request in onStart. An empty grants array is treated like a denial.
        case 1:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                DialogFragment msg =
                        MessageDialogFragment.newInstanceWithPositiveButton(
                                getString(R.string.camera_permission_title),
                                getString(R.string.camera_permission_message));
                msg.setCancelable(true);
                msg.show(((SetupWizardActivity) getWizardActivity()).getSupportFragmentManager(), null);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Checked on every start, so the camera opens at once when already permitted, or from
        // onRequestPermissionsResult otherwise.
        if (ContextCompat.checkSelfPermission(
                getContext(),
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            startCamera();
        }
    }
}
