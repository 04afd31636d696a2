/*
 * Completes a detail-progress animation on a PhotoEditorView. When the animator ends, it snaps the
 * view's detail progress to the target value and refreshes the controls, layout and drawing. It
 * then runs an optional callback.
 */
package app.editor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

public final class AnimationFinishListener extends AnimatorListenerAdapter {
    public final PhotoEditorView view;
    public final ValueAnimator animator;
    public final float targetProgress;
    public final ActionRunnable onEnd;

    public AnimationFinishListener(
        PhotoEditorView view,
        ValueAnimator animator,
        float targetProgress,
        ActionRunnable onEnd
    ) {
        this.view = view;
        this.animator = animator;
        this.targetProgress = targetProgress;
        this.onEnd = onEnd;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The end of an animator the view has already replaced is ignored. This keeps a superseded
        // animation from overwriting progress set by a newer one and from firing its callback.
        if (this.view.detailAnimator != this.animator) {
            return;
        }
        this.view.detailAnimator = null;
        this.view.detailProgress = this.targetProgress;
        this.view.updateControls();
        this.view.requestLayout();
        this.view.invalidate();
        if (this.onEnd != null) {
            this.onEnd.run();
        }
    }
}
