/*
 * Applies the end of a `CameraOverlayView` animation to the view's state. It acts only if the
 * view's matching animator field still refers to the ending animation, so an animation that has
 * been superseded ends without effect.
 */
package app.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Mode 0 finishes the menu slide, writing quickPanelAnimator and menuProgress. Any other mode finishes
 * the hint pulse, writing pulseAnimator and hintAlpha.
 */
public final class ViewAnimationListener extends AnimatorListenerAdapter {
    public final int mode;
    public final CameraOverlayView target;
    public final float endValue;
    /**
     * Animators call `onAnimationEnd` after `onAnimationCancel`, so this flag is what stops a
     * cancelled run from writing `endValue`.
     */
    public boolean cancelled;

    public ViewAnimationListener(CameraOverlayView target, float endValue, int mode) {
        this.mode = mode;
        this.target = target;
        this.endValue = endValue;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // Both modes only record the cancel. The state change waits for `onAnimationEnd`.
        switch (mode) {
            case 0:
                cancelled = true;
                break;
            default:
                cancelled = true;
                break;
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        switch (mode) {
            case 0:
                if (target.quickPanelAnimator != animation) {
                    break;
                }
                target.quickPanelAnimator = null;
                // A cancelled run still clears the animator and refreshes the view, but it leaves
                // `menuProgress` wherever the animation stopped.
                if (!cancelled) {
                    target.menuProgress = endValue;
                }
                target.updateVisibility();
                target.requestLayout();
                target.invalidate();
                break;
            default:
                if (target.pulseAnimator != animation) {
                    break;
                }
                target.pulseAnimator = null;
                // A cancelled pulse likewise leaves `hintAlpha` at its interrupted value.
                if (!cancelled) {
                    target.hintAlpha = endValue;
                }
                target.updatePinnedVisibility();
                target.requestLayout();
                target.invalidate();
                break;
        }
    }
}
