/*
 * Handles camera2 device callbacks for the QR scanner. On open it stores the device and starts a
 * capture session feeding both the preview texture and the activity's ImageReader, with
 * QrCameraSessionCallback receiving the session events. On disconnect or error it closes the
 * device, clears the activity's reference and posts a QrScanHintRunnable to the UI thread.
 */
package app.camera;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.view.Surface;

import com.mm.camera.QrScannerActivity;


import java.util.Arrays;

/**
 * QrScannerActivity のカメラデバイス状態コールバック。開いたらプレビュー用と解析用の Surface で
 * キャプチャセッションを作り、切断・エラー時はデバイスを閉じて参照を外す。
 */
public final class QrCameraStateCallback extends CameraDevice.StateCallback {
    public final QrScannerActivity activity;

    public QrCameraStateCallback(QrScannerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onOpened(CameraDevice camera) {
        QrScannerActivity activity = this.activity;
        // The device is stored before session setup, so the activity holds it even when no session
        // is created.
        activity.cameraDevice = camera;
        try {
    SurfaceTexture previewTexture = activity.previewView.getSurfaceTexture();
                // If either the preview texture or the reader is missing, no session is created
                // here.
                if (previewTexture != null && activity.imageReader != null) {
                    // The buffer size is set before the texture is wrapped, so preview frames come
                    // out at previewWidth by previewHeight.
                    previewTexture.setDefaultBufferSize(activity.previewWidth, activity.previewHeight);
                    Surface previewSurface = new Surface(previewTexture);
                    Surface readerSurface = activity.imageReader.getSurface();
                camera.createCaptureSession(
                    Arrays.asList(previewSurface, readerSurface),
                        new QrCameraSessionCallback(activity, previewSurface, readerSurface),
                    activity.workerHandler);
}
}
catch (CameraAccessException e) {
                activity.runOnUiThread(new app.sheet.DispatchRunnable(28, activity));
}
    }

    @Override
    public final void onDisconnected(CameraDevice camera) {
        camera.close();
        QrScannerActivity activity = this.activity;
        activity.cameraDevice = null;
        // Hint kind 0 is posted on disconnect and kind 1 on error.
        activity.runOnUiThread(new QrScanHintRunnable(this, 0));
    }

    @Override
    public final void onError(CameraDevice camera, int error) {
        camera.close();
        activity.cameraDevice = null;
        activity.runOnUiThread(new QrScanHintRunnable(this, 1));
}
}
