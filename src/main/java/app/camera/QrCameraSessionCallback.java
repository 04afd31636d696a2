package app.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

import com.mm.camera.QrScannerActivity;

/**
 * QrScannerActivity's capture session: once configured it runs one repeating request into the
 * preview and the scan reader (continuous autofocus), so frames keep reaching
 * FrameCaptureListener. A session that cannot be configured or started shows the read error.
 */
public final class QrCameraSessionCallback extends CameraCaptureSession.StateCallback {
    public final QrScannerActivity activity;
    public final Surface previewSurface;
    public final Surface readerSurface;

    public QrCameraSessionCallback(QrScannerActivity activity, Surface previewSurface, Surface readerSurface) {
        this.activity = activity;
        this.previewSurface = previewSurface;
        this.readerSurface = readerSurface;
    }

    @Override
    public final void onConfigured(CameraCaptureSession session) {
        CameraDevice device = activity.cameraDevice;
        // The device was closed (pause, error) while the session was being configured.
        if (device == null) {
            session.close();
            return;
        }
        activity.captureSession = session;
        try {
            CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(previewSurface);
            builder.addTarget(readerSurface);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            session.setRepeatingRequest(builder.build(), null, activity.workerHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            activity.runOnUiThread(new app.sheet.DispatchRunnable(28, activity));
        }
    }

    @Override
    public final void onConfigureFailed(CameraCaptureSession session) {
        session.close();
        activity.runOnUiThread(new app.sheet.DispatchRunnable(28, activity));
    }
}
