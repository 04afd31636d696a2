/*
 * Applies an animator's final value to a CameraOverlayView when the animator ends. Mode 0 settles
 * the control rotation, including the context menu's, and any other mode settles the bounce
 * fraction.
 */
package app.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class EndAnimationListener extends AnimatorListenerAdapter {

    public final int mode;
    public final CameraOverlayView owner;
    public final float targetValue;

    public EndAnimationListener(CameraOverlayView owner, float targetValue, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.targetValue = targetValue;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        switch (mode) {
            case 0:
                // The identity check ignores the end of an animator that has already been
                // replaced, so it cannot clear the newer one or overwrite its value.
                if (owner.controlRotationAnimator == animation) {
                    owner.controlRotationAnimator = null;
                    owner.rotationDegrees = targetValue;
                    owner.contextMenuView.setControlRotationDegrees(targetValue);
                    owner.invalidate();
                }
                return;
            default:
                if (owner.bounceAnimator == animation) {
                    owner.bounceAnimator = null;
                    owner.fraction = targetValue;
                    owner.invalidate();
                }
        }
    }
}
