/*
 * An animator end listener that commits the final rotation to a CameraOverlayView. It clears the
 * overlay's running animator, stores target as the overlay's rotation, passes it to the context
 * menu view and redraws.
 */
package app.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Settles the controls' rotation on the normalized target (within -180..180) when the rotation
 * animation ends.
 */
public final class ControlRotationListener extends AnimatorListenerAdapter {
    public final CameraOverlayView overlay;
    public final float target;
    public final int kind;

    public ControlRotationListener(CameraOverlayView overlay, float target, int kind) {
        this.overlay = overlay;
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        CameraOverlayView overlay = this.overlay;
        // An end from an animator that has since been replaced is ignored, so a stale animation
        // cannot overwrite a newer target.
        if (overlay.controlRotationAnimator != animator) {
            return;
        }
        overlay.controlRotationAnimator = null;
        overlay.rotationDegrees = target;
        overlay.contextMenuView.setControlRotationDegrees(target);
        overlay.invalidate();
    }
}
