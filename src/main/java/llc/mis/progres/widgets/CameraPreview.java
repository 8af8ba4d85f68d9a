package llc.mis.progres.widgets;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

import llc.mis.progres.util.RLogger;

/**
 * Shows the camera's preview. The preview starts when the surface is created and restarts when it
 * changes, but only while the camera is enabled; CameraFragment disables it while a picture is
 * being taken, and releases the camera itself, detaching this callback first.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Camera camera;
    private Camera.PreviewCallback previewCallback;
    private boolean cameraEnabled;

    /**
     * container is the layout the caller adds this view to; it is not kept. previewCallback, which
     * may be null, gets the preview frames.
     */
    public CameraPreview(Context context, Camera camera, FrameLayout container, Camera.PreviewCallback previewCallback) {
        super(context);
        this.camera = camera;
        this.previewCallback = previewCallback;
        getHolder().addCallback(this);
    }

    public void setCameraEnabled(boolean cameraEnabled) {
        this.cameraEnabled = cameraEnabled;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder.getSurface() == null || !cameraEnabled)
            return;
        // The preview must be stopped before the surface is set again. Stopping a preview that
        // never started is harmless.
        try {
            camera.stopPreview();
        } catch (Exception e) {
        }
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void startPreview(SurfaceHolder holder) {
        if (!cameraEnabled)
            return;
        try {
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
        } catch (IOException e) {
            RLogger.logException("Failed to start camera preview", e);
        }
    }
}
