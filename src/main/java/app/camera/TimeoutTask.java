/*
 * Runs a delayed timeout for one CameraController operation, with kind choosing the branch. Most
 * branches compare the stored token with controller state, so a timeout for an older capture or
 * session does nothing.
 */
package app.camera;

import java.io.IOException;

public final class TimeoutTask implements Runnable {
    public final int kind;
    public final long token;
    public final CameraController controller;

    public TimeoutTask(CameraController controller, long timeoutToken, int timeoutKind) {
        kind = timeoutKind;
        this.controller = controller;
        token = timeoutToken;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kind 3 passes the token to handleStageTimeout without checking it here.
            case 3 -> controller.handleStageTimeout(token);
            case 2 -> {
                // Kind 2 finishes the capture only when isFrameReady accepts the token.
                if (!controller.isFrameReady(token)) return;
                controller.setProcessing(false);
                controller.finishCapture();
            }
            case 1 -> {
                CameraController controller = this.controller;
                long timeoutToken = token;
                if (timeoutToken != controller.activeCaptureId) return;
                boolean referenceEnabled = controller.cameraCatalog != null && controller.cameraCatalog.active;
                boolean priorCaptureInFlight = controller.capturing;
                boolean noPendingStage = controller.pendingStages == null;
                // The checks have a fixed priority: a capture in flight beats the reference flag,
                // which beats the pending-stage test. So a reference capture with nothing in
                // flight fails even when no stage is pending.
                RawFallbackPolicy fallbackPolicy = priorCaptureInFlight
                        ? RawFallbackPolicy.WAIT_FOR_IN_FLIGHT_STAGE
                        : referenceEnabled
                        ? RawFallbackPolicy.FAIL_REFERENCE_CAPTURE
                        : noPendingStage
                        ? RawFallbackPolicy.FALL_BACK_NEGATIVE_ONLY
                        : RawFallbackPolicy.NONE;
                switch (fallbackPolicy) {
                    // Nothing is done; the stage already in flight is left alone.
                    case WAIT_FOR_IN_FLIGHT_STAGE -> {
                    }
                    // When stages are still pending and no reference capture is active, the RAW
                    // timeout fails the capture.
                    case NONE -> controller.failCapture(timeoutToken, "raw_image_timeout", null);
                    case FALL_BACK_NEGATIVE_ONLY -> {
                        ImageSaveTask pendingSave = controller.pendingSave;
                        // A pending save or develop is retried only when it belongs to this token
                        // and no other one of its kind is active, so one timeout can retry both.
                        if (pendingSave != null && pendingSave.timestamp == timeoutToken
                                && controller.activeSave == null) {
                            controller.retrySave(timeoutToken, pendingSave);
                        }
                        RawDevelopCallback pendingDevelop = controller.pendingDevelop;
                        if (pendingDevelop != null && pendingDevelop.requestId == timeoutToken
                                && controller.activeDevelop == null) {
                            controller.retryDevelop(timeoutToken, pendingDevelop);
                        }
                    }
                    case FAIL_REFERENCE_CAPTURE -> controller.failCapture(
                            timeoutToken,
                            "Timed out waiting for the required Reference Camera2 RAW image",
                            null
                    );
                }
            }
            // Kind 0 reports a GPU video preparation timeout for the token.
            case 0 -> controller.reportFailure(
                    token,
                    new IOException("GPU video recipe preparation timed out")
            );
            default -> {
                CameraController controller = this.controller;
                long timeoutToken = token;
                // previewPending is cleared under the controller lock even when the checks below
                // return; the capture is finished only if it is still running and open and both
                // tokens match.
                synchronized (controller) {
                    controller.previewPending = false;
                    if (!controller.capturing || controller.closed
                            || timeoutToken != controller.sessionToken
                            || controller.pendingToken != timeoutToken) {
                        return;
                    }
                }
                // setProcessing and finishCapture run outside the lock.
                controller.setProcessing(false);
                controller.finishCapture();
            }
        }
    }
}
