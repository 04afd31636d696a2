/*
 * Commits a touch point on the camera preview as a focus and exposure target once the touch has
 * lasted at least 450 ms, provided no grid, capture request or state callback is active. It maps
 * the touch into preview coordinates and writes it into the controller under the controller's
 * monitor. It then posts a follow-up task to the controller's handler. Next it computes an
 * exposure bias from the vertical distance between the touch and a reference y, and applies it
 * when adjustable. Finally it updates the viewfinder's focus indicator fields and gives haptic
 * feedback. The arrays are shared by reference with whoever built this runnable, so the flags and
 * results written here are visible to that code.
 */
package app.camera;

import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;

import com.mm.camera.MainActivity;

public final class ExposureUpdater implements Runnable {
    public final MainActivity activity;
    /**
     * Each array is a small mutable cell whose value sits at index 0; touchPoint holds x at 0 and
     * y at 1, and only index 1 of scaleValues is read.
     */
    public final boolean[] active;
    public final boolean[] locked;
    public final boolean[] done;
    public final boolean[] started;
    public final long[] startTimes;
    public final float[] exposureValues;
    public final float[] touchPoint;
    public final boolean[] focusShown;
    public final boolean[] lockAvailable;
    public final boolean[] exposureAdjustable;
    public final float[] scaleValues;
    public final float[] resultValues;
    public final TextureView preview;

    public ExposureUpdater(
            MainActivity activity,
            boolean[] active,
            boolean[] locked,
            boolean[] done,
            boolean[] started,
            long[] startTimes,
            float[] exposureValues,
            float[] touchPoint,
            boolean[] focusShown,
            boolean[] lockAvailable,
            boolean[] exposureAdjustable,
            float[] scaleValues,
            float[] resultValues,
            TextureView preview
    ) {
        this.activity = activity;
        this.active = active;
        this.locked = locked;
        this.done = done;
        this.started = started;
        this.startTimes = startTimes;
        this.exposureValues = exposureValues;
        this.touchPoint = touchPoint;
        this.focusShown = focusShown;
        this.lockAvailable = lockAvailable;
        this.exposureAdjustable = exposureAdjustable;
        this.scaleValues = scaleValues;
        this.resultValues = resultValues;
        this.preview = preview;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        boolean[] active = this.active;
        boolean[] locked = this.locked;
        boolean[] done = this.done;
        boolean[] started = this.started;
        long[] startTimes = this.startTimes;
        float[] exposureValues = this.exposureValues;
        float[] touchPoint = this.touchPoint;
        boolean[] focusShown = this.focusShown;
        boolean[] lockAvailable = this.lockAvailable;
        boolean[] exposureAdjustable = this.exposureAdjustable;
        float[] scaleValues = this.scaleValues;
        float[] resultValues = this.resultValues;
        View preview = this.preview;
        // Nothing happens unless the gesture is active and locked, neither done nor started, the
        // hint is showable, the grid is hidden, no request or state callback is pending, and a
        // controller exists.
        if (!active[0] || !locked[0] || done[0] || started[0]
                || !activity.viewfinder.shouldShowHint()
                || activity.isGridVisible || activity.currentRequest != null
                || activity.stateCallback != null || activity.frameSink == null) {
            return;
        }
        // For example, a start of 10000 and a current uptime of 10300 give 300, below the 450 ms
        // threshold, so the run returns without effect.
        long elapsed = SystemClock.uptimeMillis() - startTimes[0];
        boolean isDone = done[0];
        if (elapsed < 450L || isDone) {
            return;
        }
        // The base EV from the default settings is cached in exposureValues[0] and used as the
        // starting point for the bias computed below.
        double ev = activity.defaultSettings.getNumber("exposureCompensationEV");
        exposureValues[0] = (float) ev;

        CameraController controller = activity.frameSink;
        float px = touchPoint[0];
        float py = touchPoint[1];
        CropView lockInfo = controller.getLockInfo();
        // The controller is only touched when locking is possible and the texture view has
        // non-zero width and height, so an unlaid-out view skips the mapping and the post.
        if (lockInfo.canLock() && controller.textureView.getWidth() > 0 && controller.textureView.getHeight() > 0) {
            float[] point = controller.mapToPreview(px, py);
            // The touch flags and coordinates are written inside the controller's monitor, so code
            // synchronizing on it sees them change together.
            synchronized (controller) {
                controller.touchActive = true;
                controller.touchLocked = true;
                controller.touchX = point[0];
                controller.touchY = point[1];
                // When AE is locked and capabilities are known, the overlay state is rebuilt with
                // the new point while keeping its index, scale and level, then passed through
                // resolveRequest.
                if (lockInfo.aeLocked && controller.capabilities != null) {
                    CameraCapabilities3 capabilities = controller.capabilities;
                    OverlayState overlayState = controller.overlayState;
                    Float boxedX = point[0];
                    Float boxedY = point[1];
                    float scale = overlayState.scale;
                    int level = overlayState.level;
                    controller.overlayState = capabilities.resolveRequest(
                            overlayState.withValues(overlayState.index, scale, level, boxedX, boxedY));
                }
            }
            // The CameraRunnable with kind 3 runs on the handler's thread; when the handler is
            // null, no follow-up is posted.
            Handler handler = controller.handler;
            if (handler != null) {
                handler.post(new CameraRunnable(controller, 3));
            }
        }

        // These flags are written even when the controller branch above was skipped because
        // locking was unavailable or the view had no size.
        focusShown[0] = true;
        boolean canLock = lockInfo.canLock();
        lockAvailable[0] = canLock;
        boolean animated = lockInfo.aeSupported && lockInfo.canLock();
        exposureAdjustable[0] = animated;
        // Lock state codes are 2 for AE and AF both locked, 3 for AF only, 4 for AE only and 5 for
        // neither.
        int lockState = lockInfo.aeLocked && lockInfo.afLocked ? 2
                : (lockInfo.afLocked ? 3 : (lockInfo.aeLocked ? 4 : 5));
        float yOffset = scaleValues[1] - touchPoint[1];
        // Width progress is floored at 0.1 before the bias is computed; for example, a progress of
        // 0.02 is passed as 0.1.
        float width = Math.max(0.1f, activity.viewfinder.getWidthProgress());
        float exposureValue = MediaPublisher.computeEvBias(exposureValues[0], yOffset, width);
        resultValues[0] = exposureValue;
        // The bias is applied to the activity and to the viewfinder for the current camera only
        // when AE is supported and locking is possible; otherwise it is just recorded.
        if (animated) {
            activity.setExposureValue(exposureValue, false);
            activity.viewfinder.setExposureValue(activity.getCameraId(), exposureValue);
        }
        float tapX = touchPoint[0];
        float tapY = touchPoint[1];
        boolean adjustable = exposureAdjustable[0];
        // Bumping focusToken marks a new indicator. The tap is offset by the preview bounds'
        // top-left corner, so left 0, top 120 and a tap at (200, 300) store 200 in exposureValue
        // and 420 in accessoryValue.
        activity.viewfinder.focusToken++;
        RectF previewRect = activity.viewfinder.previewBounds;
        activity.viewfinder.exposureValue = previewRect.left + tapX;
        activity.viewfinder.accessoryValue = previewRect.top + tapY;
        activity.viewfinder.exposureValue2 = exposureValue;
        activity.viewfinder.aeAfLockState = lockState;
        activity.viewfinder.animated = adjustable;
        activity.viewfinder.previewTexture.setContentDescription(activity.viewfinder.getExposureDescription());
        activity.viewfinder.invalidate();
        // The accessibility text is refreshed and the view redrawn before the haptic pulse;
        // constant 0 is HapticFeedbackConstants.LONG_PRESS.
        preview.performHapticFeedback(0);
    }
}
