/*
 * Completes a chrome-progress animation on a PhotoEditorView. If the view still points at this
 * animator, it clears the reference and snaps progress to the target value. It then updates the
 * controls, applies the chrome state, and requests layout and a redraw.
 */
package app.editor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

public final class SettleAnimationListener extends AnimatorListenerAdapter {
    public final PhotoEditorView view;
    public final ValueAnimator animator;
    public final float targetValue;

    public SettleAnimationListener(PhotoEditorView view, ValueAnimator animator, float targetValue) {
        this.view = view;
        this.animator = animator;
        this.targetValue = targetValue;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The end of a replaced animator is ignored, so it cannot override the animation that
        // superseded it.
        if (this.view.chromeAnimator != this.animator) {
            return;
        }
        this.view.chromeAnimator = null;
        this.view.chromeProgress = this.targetValue;
        this.view.updateControls();
        this.view.applyChromeState();
        this.view.requestLayout();
        this.view.invalidate();
    }
}
