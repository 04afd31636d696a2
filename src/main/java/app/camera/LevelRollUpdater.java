package app.camera;

import android.animation.ValueAnimator;

/**
 * Moves the level indicator's roll angle, pitch and yaw from their start to their target values
 * as the roll animation runs from 0 to 1.
 */
public final class LevelRollUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final CameraOverlayView view;
    public final float startAngle;
    public final float targetAngle;
    public final float startPitch;
    public final float targetPitch;
    public final float startYaw;
    public final float targetYaw;

    public LevelRollUpdater(CameraOverlayView view, float startAngle, float targetAngle, float startPitch,
                            float targetPitch, float startYaw, float targetYaw) {
        this.view = view;
        this.startAngle = startAngle;
        this.targetAngle = targetAngle;
        this.startPitch = startPitch;
        this.targetPitch = targetPitch;
        this.startYaw = startYaw;
        this.targetYaw = targetYaw;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        // Only the current roll animator moves the level.
        if (view.blinkAnimator != animator) {
            return;
        }
        float t = animator.getAnimatedFraction();
        view.angleRadians = startAngle + (targetAngle - startAngle) * t;
        view.levelPitch = startPitch + (targetPitch - startPitch) * t;
        view.levelYaw = startYaw + (targetYaw - startYaw) * t;
        view.invalidate();
    }
}
