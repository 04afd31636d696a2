/*
 * Copies each animation frame value into one CameraOverlayView field chosen by mode, then redraws.
 * Mode 0 drives menu progress, 1 the fraction, 2 adjustment progress, 3 hint alpha, and any other
 * mode the rotation.
 */
package app.camera;

import android.animation.ValueAnimator;

public final class ValueUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int mode;
    public final CameraOverlayView target;

    public ValueUpdateListener(CameraOverlayView target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        switch (this.mode) {
            case 0: {
                CameraOverlayView overlay = this.target;
                // The animated value must be a Float, since any other type makes this cast throw.
                // Modes 0 and 2 also request a layout pass, while modes 1 and 3 only redraw.
                overlay.menuProgress = ((Float)animation.getAnimatedValue()).floatValue();
                overlay.requestLayout();
                overlay.invalidate();
                return;
            }
            case 1: {
                CameraOverlayView overlay = this.target;
                overlay.fraction = ((Float)animation.getAnimatedValue()).floatValue();
                overlay.invalidate();
                return;
            }
            case 2: {
                CameraOverlayView overlay = this.target;
                overlay.adjustmentProgress = ((Float)animation.getAnimatedValue()).floatValue();
                overlay.requestLayout();
                overlay.invalidate();
                return;
            }
            case 3: {
                CameraOverlayView overlay = this.target;
                overlay.hintAlpha = ((Float)animation.getAnimatedValue()).floatValue();
                overlay.invalidate();
                return;
            }
        }
        CameraOverlayView overlay = this.target;
        // The default mode also pushes the rotation to the context menu view, so its controls turn
        // with the overlay.
        overlay.rotationDegrees = ((Float)animation.getAnimatedValue()).floatValue();
        overlay.contextMenuView.setControlRotationDegrees(overlay.rotationDegrees);
        overlay.invalidate();
    }
}
