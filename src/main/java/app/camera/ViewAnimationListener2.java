/*
 * Restores saved level-indicator values on a CameraOverlayView when its blink animation ends, then
 * redraws the view.
 */
package app.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class ViewAnimationListener2 extends AnimatorListenerAdapter {
    public final CameraOverlayView view;
    public final float angle;
    public final float pitch;
    public final float yaw;

    public ViewAnimationListener2(CameraOverlayView view, float savedLevelAngle, float savedLevelPitch, float savedLevelYaw) {
        this.view = view;
        angle = savedLevelAngle;
        pitch = savedLevelPitch;
        yaw = savedLevelYaw;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // An animator that has since been replaced as blinkAnimator is ignored, so a superseded
        // blink cannot overwrite newer values.
        if (view.blinkAnimator != animator) {
            return;
        }
        view.blinkAnimator = null;
        view.angleRadians = angle;
        view.levelPitch = pitch;
        view.levelYaw = yaw;
        view.invalidate();
    }
}
