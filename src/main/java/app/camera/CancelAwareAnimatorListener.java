/*
 * Runs a follow-up action when a host view's animation ends, but only if that animation was not
 * canceled. Kind 0 treats the host as an AnchorMenuView and checks its `animator` field; any other
 * kind treats it as a CameraOverlayView and checks its `adjustmentAnimator` field. The end handler
 * acts only when the host field still holds this animator: it clears the field, then runs the
 * callback. A replaced animator therefore neither clears the newer one nor fires the callback.
 */
package app.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.ViewGroup;

public final class CancelAwareAnimatorListener extends AnimatorListenerAdapter {
    public final int kind;

    public final Runnable callback;

    public final ViewGroup host;
    /**
     * Set by onAnimationCancel. Android's Animator calls onAnimationEnd after a cancel, so this
     * flag is the only way the end handler can tell a finished animation from a canceled one.
     */
    public boolean canceled;

    public CancelAwareAnimatorListener(ViewGroup viewGroup, Runnable runnable, int kind) {
        this.kind = kind;
        this.host = viewGroup;
        this.callback = runnable;
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
        switch (kind) {
            case 0:
                canceled = true;
                return;
            default:
                canceled = true;
                return;
        }
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        switch (this.kind) {
            case 0:
                AnchorMenuView menuView = (AnchorMenuView) host;
                if (animator == menuView.animator) {
                    menuView.animator = null;
                    if (!this.canceled) {
                        callback.run();
                        return;
                    }
                    return;
                }
                return;
            default:
                CameraOverlayView overlayView = (CameraOverlayView) host;
                if (overlayView.adjustmentAnimator == animator) {
                    overlayView.adjustmentAnimator = null;
                    if (!this.canceled) {
                        // For non-zero kinds the callback must be a FlagSettingRunnable or null,
                        // or this cast throws ClassCastException.
                        FlagSettingRunnable runnable = (FlagSettingRunnable) callback;
                        if (runnable != null) {
                            runnable.run();
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
