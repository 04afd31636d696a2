/*
 * Runs one CameraController operation picked by the integer action code fixed at construction, so
 * a single Runnable type can carry many different controller steps to be run later. Most codes set
 * or clear the controller's repeating flag and then reissue or resume the preview. Codes 2 and 3
 * apply overlay settings and then either finish at once through onClosed or send a one-shot
 * AF-trigger capture whose result goes to an AfTriggerCallback tagged 0 or 1. Code 11 swaps the
 * TextureView's SurfaceTexture and resets the controller's output-tracking fields under the
 * controller's lock.
 */
package app.camera;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.util.Log;

import app.compat.ui.ApiHelper;

public final class CameraRunnable implements Runnable {
    /**
     * Selects the branch in run: 1 and 10 share the focus cancel, 6 and 8 share the guarded
     * restart, 7 and 12 both only resume, and any value outside 0 to 12 takes the default.
     */
    public final int action;
    public final CameraController target;

    public CameraRunnable(CameraController controller, int type) {
        this.action = type;
        this.target = controller;
    }

    public final void run() {
        switch (this.action) {
            // Turns repeating on and reissues the request without checking for a pending capture,
            // unlike codes 6 and 8.
            case 0:
                target.setRepeating(true);
                target.applyRepeatingRequest();
                break;
            case 1:
            case 10:
                target.cancelFocus(false);
                break;
            case 2:
                // Without a request builder, a session or overlay state, this action does nothing
                // and reports no error.
                if (target.requestBuilder != null && target.captureSession != null) {
                    OverlayState result1 = target.getStateHolder();
                    if (result1 != null) {
                        try {
                            // The recording flag is read once, so applySettings and the branch
                            // below both see the same value.
                            boolean attempt = target.recording;
                            target.applySettings(target.requestBuilder, result1, attempt);
                            // While recording with focusLocked (video focus "Continuous"), the
                            // sequence is finished directly. Otherwise a single capture sends AF
                            // trigger 1, CONTROL_AF_TRIGGER_START.
                            if (attempt && target.focusLocked) {
                                target.onClosed();
                            } else {
                                target.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, 1);
                                target.captureSession.capture(target.requestBuilder.build(), new AfTriggerCallback(target, 0), target.handler);
                            }
                        } catch (CameraAccessException | IllegalStateException e) {
                            target.activity.showCameraError("Unable to focus at this point", e);
                        }
                    }
                }
                break;
            case 3:
                // No lock starts while pendingCapture is set; unlike the focus action, settings
                // are applied with the recording argument false.
                if (target.requestBuilder != null && target.captureSession != null && target.pendingCapture == null) {
                    CropView result = target.getLockInfo();
                    if (result.isValid()) {
                        OverlayState result3 = target.getStateHolder();
                        if (result3 != null) {
                            try {
                                target.applySettings(target.requestBuilder, result3, false);
                                // An unlocked lock result finishes through onClosed with no
                                // capture; a locked one sends the AF trigger with callback tag 1
                                // instead of 0.
                                if (!result.locked) {
                                    target.onClosed();
                                } else {
                                    target.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, 1);
                                    target.captureSession.capture(target.requestBuilder.build(), new AfTriggerCallback(target, 1), target.handler);
                                }
                            } catch (CameraAccessException | IllegalStateException e) {
                                target.activity.showCameraError("Unable to lock focus and exposure", e);
                            }
                        }
                    }
                }
                break;
            case 4:
                target.abortCaptures();
                break;
            case 5:
                // The preview resumes only when no still or raw image is pending, nothing is
                // recording and no close is in progress; otherwise only the repeating flag is
                // cleared and no request is sent.
                if (target.pendingStill == null && !target.recording && !target.closing && target.pendingRawImage == null) {
                    target.resumePreview();
                } else {
                    target.setRepeating(false);
                }
                break;
            case 6:
            case 8:
                if (target.pendingCapture == null) {
                    target.setRepeating(true);
                    target.applyRepeatingRequest();
                }
                break;
            case 7:
                target.resumePreview();
                break;
            case 9:
                target.setRepeating(false);
                target.applyRepeatingRequest();
                break;
            case 11:
                CameraController controller = target;
                // The old texture is kept so it can be released after the swap and identified in
                // the log line.
                SurfaceTexture oldTexture = controller.textureView.getSurfaceTexture();
                int requestedWidth;
                int requestedHeight;
                synchronized (controller) {
                    // The size is read under the controller lock; a non-positive requested value
                    // falls back to the view's current size with a floor of 1, so a 0 x 0 view
                    // with no request gives a 1 x 1 buffer.
                    requestedWidth = controller.requestedWidth;
                    if (requestedWidth <= 0) {
                        requestedWidth = Math.max(1, controller.textureView.getWidth());
                    }
                    requestedHeight = controller.requestedHeight;
                    if (requestedHeight <= 0) {
                        requestedHeight = Math.max(1, controller.textureView.getHeight());
                    }
                }
                SurfaceTexture newTexture = null;
                boolean installed = false;
                boolean replaced = false;
                try {
                    // Without an available view that holds a texture, nothing is swapped, but the
                    // state reset below still runs if the view is unavailable.
                    if (controller.textureView.isAvailable() && oldTexture != null) {
                        newTexture = Build.VERSION.SDK_INT >= 26 ? ApiHelper.createSurfaceTexture() : new SurfaceTexture(0);
                        newTexture.setDefaultBufferSize(requestedWidth, requestedHeight);
                        controller.textureView.setSurfaceTexture(newTexture);
                        // Both flags become true as soon as the view holds the new texture, so if
                        // releasing the old one throws, the catch leaves the installed texture
                        // alone.
                        replaced = true;
                        installed = true;
                        oldTexture.release();
                        // The size is set again after the swap, so the last size applied to the
                        // new texture is the requested one.
                        newTexture.setDefaultBufferSize(requestedWidth, requestedHeight);
                    }
                } catch (RuntimeException e) {
                    // A texture the view never took over would otherwise leak
                    if (!installed && newTexture != null) {
                        newTexture.release();
                    }
                    Log.e("MMPreviewLifecycle", "Unable to replace camera preview output", e);
                }
                String reason;
                boolean restartPreview;
                synchronized (controller) {
                    // outputPending is cleared in every outcome. The tracking fields are reset
                    // only after a swap or when the view is unavailable, so a failed swap on a
                    // live view keeps previewReady.
                    reason = controller.replacementReason;
                    controller.outputPending = false;
                    if (replaced || !controller.textureView.isAvailable()) {
                        controller.previewReady = false;
                        controller.replacementReason = null;
                        controller.outputIdentity = null;
                        controller.outputTimestamp = 0L;
                        controller.outputValid = false;
                    }
                    // This is decided under the lock but acted on after it. For example, a
                    // successful swap clears previewReady, so a running, unreleased preview is
                    // restarted.
                    restartPreview = controller.previewRunning && !controller.released && !controller.previewReady;
                }
                // Identity hashes in hex tell the old and new texture objects apart in the log; a
                // missing texture prints null.
                StringBuilder append = new StringBuilder("output_replacement_complete reason=")
                        .append(reason).append(" replaced=").append(replaced).append(" old_output=")
                        .append(oldTexture == null ? "null" : Integer.toHexString(System.identityHashCode(oldTexture)))
                        .append(" new_output=");
                SurfaceTexture surfaceTexture2 = controller.textureView.getSurfaceTexture();
                Log.i("MMPreviewLifecycle", append.append(surfaceTexture2 == null ? "null" : Integer.toHexString(System.identityHashCode(surfaceTexture2))).append(" size=").append(requestedWidth).append("x").append(requestedHeight).toString());
                if (restartPreview) {
                    controller.applyRepeatingRequest();
                }
                break;
            case 12:
                target.resumePreview();
                break;
            default:
                // resumeScheduled is cleared under the controller lock, and then resumePreview
                // runs outside it.
                synchronized (target) {
                    target.resumeScheduled = false;
                }
                target.resumePreview();
                break;
        }
    }
}
