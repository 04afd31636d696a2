/*
 * Routes camera2 capture callbacks to an owner chosen by kind. Kind 0 passes each completed result
 * to a CameraController and keeps its frame-by-frame capture loop going. Any other kind sends
 * completions to a Depth16Capture, which pairs results with frames by sensor timestamp. For kind
 * 1, capture failures and aborted sequences end the capture through failCapture. Missing results
 * or timestamps do the same for any kind other than 0. In every case the call is tagged with the
 * request's sequence number.
 */
package app.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.SystemClock;

public final class CaptureListener extends CameraCaptureSession.CaptureCallback {
    public final int kind;
    public final Object target;
    public final long requestId;

    public CaptureListener(Object target, long requestId, int kind) {
        this.kind = kind;
        this.target = target;
        this.requestId = requestId;
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        switch (kind) {
            case 0: {
                CameraController controller = (CameraController) target;
                controller.onCaptureResult(result);
                // The next frame is submitted only while all of these hold: the controller is not
                // closing, the callback came from its current session, frames are still pending,
                // and isFrameReady accepts this request id. Failing any check stops the loop.
                if (controller.isFrameReady(requestId) && session == controller.captureSession && !controller.closing && controller.pendingCount > 0) {
                    controller.submitNextFrame();
                }
                return;
            }
            default:
                Depth16Capture capture = (Depth16Capture) target;
                // For this kind requestId holds the capture sequence; failCapture and the stale
                // check below use it to ignore callbacks from an earlier run.
                long sequence = requestId;
                if (result == null) {
                    capture.failCapture("d3d_camera2_result_missing", "TotalCaptureResult is null", sequence);
                    return;
                }
                Long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
                // A timestamp of zero or less is treated as missing, because pairing is keyed on
                // it.
                if (timestamp == null || timestamp <= 0L) {
                    capture.failCapture("d3d_camera2_sensor_timestamp_missing", "CaptureResult.SENSOR_TIMESTAMP is unavailable", sequence);
                    return;
                }
                ResourceGroup pair;
                // Locks are taken capture first, then pairs; any other code that holds both must
                // take them in the same order to avoid deadlock.
                synchronized (capture) {
                    // Callbacks for a capture that has stopped, moved to a new sequence or has no
                    // pairer are dropped without reporting.
                    if (!capture.capturing || sequence != capture.sequence || capture.pendingFrames == null) {
                        return;
                    }
                    FramePairer pairs = capture.pendingFrames;
                    long sensorNanos = timestamp;
                    long completedNanos = SystemClock.elapsedRealtimeNanos();
                    synchronized (pairs) {
                        SpanRefs pendingPair = pairs.pairFor(sensorNanos, completedNanos);
                        // A result already waiting in this pair slot is released before it is
                        // overwritten, so a repeated result does not keep its image.
                        if (pendingPair.right != null) {
                            pendingPair.right.releaseImage();
                        }
                        pendingPair.right = new PromptState(result, null);
                        pair = pairs.takePair(pendingPair);
                    }
                }
                // A null pair means nothing is delivered for this result. onDepthFrame is called
                // outside both locks.
                if (pair != null) {
                    capture.onDepthFrame(sequence, pair);
                }
                return;
        }
    }

    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        switch (kind) {
            case 1:
                // The message carries the camera2 failure reason code and the frame number.
                String reason = "reason=" + failure.getReason() + " frame=" + failure.getFrameNumber();
                ((Depth16Capture) target).failCapture("d3d_camera2_capture_failed", reason, requestId);
                return;
            default:
                super.onCaptureFailed(session, request, failure);
        }
    }

    @Override
    public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
        switch (kind) {
            case 1:
                ((Depth16Capture) target).failCapture("d3d_camera2_sequence_aborted", Messages.ShapeFactory.concat("sequence=", sequenceId), requestId);
                return;
            default:
                super.onCaptureSequenceAborted(session, sequenceId);
        }
    }
}
