package app.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Ends a progress animation of the overlay: 0 the quick panel, 1 the creator HUD. Only the
 * animator still current may finish, so a replaced one leaves the state to its successor.
 */
public final class ProgressAnimatorListener extends AnimatorListenerAdapter {
    public final CameraOverlayView overlay;
    public final float target;
    public final int kind;

    public ProgressAnimatorListener(CameraOverlayView overlay, float target, int kind) {
        this.overlay = overlay;
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        CameraOverlayView overlay = this.overlay;
        if (kind == 0) {
            if (overlay.quickPanelAnimator != animator) {
                return;
            }
            overlay.quickPanelAnimator = null;
            overlay.menuProgress = target;
            // A closed panel drops its state once it has faded out.
            if (target <= 0.0f) {
                overlay.updateVisibility();
            }
        } else {
            if (overlay.pulseAnimator != animator) {
                return;
            }
            overlay.pulseAnimator = null;
            overlay.hudProgress = target;
            overlay.updatePinnedVisibility();
        }
        overlay.requestLayout();
        overlay.invalidate();
    }
}
