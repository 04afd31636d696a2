/*
 * Copies each animation frame's float into the CameraOverlayView field chosen by kind, then
 * redraws the overlay.
 */
package app.camera;

import android.animation.ValueAnimator;

/**
 * Applies one animated overlay value per frame: 0 the quick panel progress, 3 the creator HUD
 * progress, 4 the controls' rotation in degrees.
 */
public final class OverlayUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final CameraOverlayView overlay;
    public final int kind;

    public OverlayUpdateListener(CameraOverlayView overlay, int kind) {
        this.overlay = overlay;
        this.kind = kind;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        // The cast expects a float animator such as ValueAnimator.ofFloat; an int-valued one
        // throws ClassCastException.
        float value = (Float) animator.getAnimatedValue();
        CameraOverlayView overlay = this.overlay;
        switch (kind) {
            case 0:
                overlay.menuProgress = value;
                overlay.requestLayout();
                break;
            case 3:
                overlay.hudProgress = value;
                overlay.updatePinnedVisibility();
                overlay.requestLayout();
                break;
            // Every kind other than 0 and 3 falls here, not only 4.
            default:
                overlay.rotationDegrees = value;
                overlay.contextMenuView.setControlRotationDegrees(value);
                break;
        }
        // Runs for every kind, so rotation frames, which request no layout, are still redrawn.
        overlay.invalidate();
    }
}
