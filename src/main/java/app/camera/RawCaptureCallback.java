/*
 * Capture callback for one still request on a CameraController. Each event first checks that its
 * request id is still the controller's active capture, so callbacks from an older request do
 * nothing. A completed result is logged and stored; when the controller reports the request ready,
 * it is completed, the next frame is submitted and the controls are updated. A failed RAW capture
 * may be handed to retryCapture, and other failures end the capture.
 */
package app.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

import app.geometry.Orientation;

public final class RawCaptureCallback extends CameraCaptureSession.CaptureCallback {

    public final CameraController camera;
    public final long requestId;
    public final boolean isRawCapture;
    public final OverlayState captureSettings;
    public final int sequence;
    public final int attempt;
    public final Orientation resultCallback;

    public RawCaptureCallback(
            CameraController camera,
            long requestId,
            boolean isRawCapture,
            OverlayState captureSettings,
            int sequence,
            int attempt,
            Orientation resultCallback
    ) {
        super();

        this.camera = camera;
        this.requestId = requestId;
        this.isRawCapture = isRawCapture;
        this.captureSettings = captureSettings;
        this.sequence = sequence;
        this.attempt = attempt;
        this.resultCallback = resultCallback;
    }

    @Override
    public void onCaptureCompleted(
            CameraCaptureSession session,
            CaptureRequest request,
            TotalCaptureResult result
    ) {
        if (requestId != camera.activeCaptureId) {
            return;
        }

        // The stage mark and stored result are set whether or not isCaptureReady passes.
        camera.logRawCaptureEvent(requestId, System.nanoTime(), "capture_result");
        camera.captureResult = result;
        camera.lastResult = result;

        // Completion waits for isCaptureReady, so a result that arrives early is only stored, and
        // a later event for the same request has to finish it.
        if (camera.isCaptureReady(requestId)) {
            camera.completeCapture(requestId);
            camera.submitNextFrame();
            camera.updateControls();
        }
    }

    @Override
    public void onCaptureFailed(
            CameraCaptureSession session,
            CaptureRequest request,
            CaptureFailure failure
    ) {
        if (requestId != camera.activeCaptureId) {
            return;
        }

        if (isRawCapture) {
            // With an active catalog, a RAW failure ends the capture at once with no retry. A null
            // catalog counts as inactive.
            if (camera.cameraCatalog != null && camera.cameraCatalog.active) {
                camera.failCapture(
                        requestId,
                        "Reference Camera2 RAW still capture failed",
                        null
                );
                return;
            }

            camera.logRawCaptureEvent(requestId, System.nanoTime(), "raw_still_capture_failed");
            // Otherwise the failure is logged, and retryCapture receives the original settings,
            // sequence and attempt count together with two false flags. Whether another attempt
            // follows is decided inside retryCapture.
            camera.retryCapture(
                    requestId,
                    captureSettings,
                    sequence,
                    attempt,
                    false,
                    false,
                    resultCallback
            );
            return;
        }

        // Non-RAW captures are never retried.
        camera.failCapture(requestId, "Unable to capture the photo", null);
    }
}
