/*
 * Finishes camera session setup for QrScannerActivity. On success it stores the session on the
 * activity and starts a repeating request that feeds both the preview surface and the record
 * surface, with callbacks on the activity's worker handler. A configuration failure posts a
 * QrScanMessageTask with code 1 to the UI thread, and a camera access error posts one with code 0.
 */
package app.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

import com.mm.camera.QrScannerActivity;

public final class CameraSessionCallback extends CameraCaptureSession.StateCallback {
    public final QrScannerActivity activity;
    public final Surface previewSurface;
    public final Surface recordSurface;

    public CameraSessionCallback(QrScannerActivity activity, Surface previewSurface, Surface recordSurface) {
        this.activity = activity;
        this.previewSurface = previewSurface;
        this.recordSurface = recordSurface;
    }

    @Override
    public final void onConfigureFailed(CameraCaptureSession session) {
        this.activity.runOnUiThread(new QrScanMessageTask(this, 1));
    }

    @Override
    public final void onConfigured(CameraCaptureSession session) {
        QrScannerActivity activity = this.activity;
        CameraDevice cameraDevice = activity.cameraDevice;
        // If the activity has already dropped its camera device, the session is neither stored nor
        // started.
        if (cameraDevice == null) {
            return;
        }
        activity.captureSession = session;
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(1);
            builder.addTarget(this.previewSurface);
            builder.addTarget(this.recordSurface);
            builder.set(CaptureRequest.CONTROL_AF_MODE, 4);
            // Passing a null listener means no per-frame capture results are received; frames flow
            // only to the two surfaces.
            session.setRepeatingRequest(builder.build(), null, activity.workerHandler);
        } catch (CameraAccessException e) {
            activity.runOnUiThread(new QrScanMessageTask(this, 0));
        }
    }
}
