/*
 * Puts a live camera preview on a surface view. The constructor registers the view as its own
 * holder callback. When the surface is created, the camera is pointed at it, given the frame
 * callback, started and asked to focus once. The camera is passed in from outside, and this view
 * never opens or releases it. Any failure while starting is logged and the preview stays off.
 */
package camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview. Once its surface exists, the preview starts and the camera hands
 * each frame to the preview callback and reports focusing to the autofocus callback.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final Camera camera;
    private final Camera.PreviewCallback previewCallback;
    private final Camera.AutoFocusCallback autoFocusCallback;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback,
            Camera.AutoFocusCallback autoFocusCallback) {
        super(context);
        this.camera = camera;
        this.previewCallback = previewCallback;
        this.autoFocusCallback = autoFocusCallback;
        // Without this registration surfaceCreated would never run and the preview would not
        // start.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            // Focusing is requested only after startPreview, because the camera focuses only while
            // a preview runs; it is asked once per surface creation.
            camera.autoFocus(autoFocusCallback);
        } catch (IOException | RuntimeException e) {
            // a released camera or a lost surface leaves the preview off
            Log.d(getClass().getSimpleName(), "Could not start the camera preview", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
