package app.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

/**
 * Kind 1: the end of a detail pager animation. Unless it was cancelled (a newer one replaced it),
 * the pager forgets it and the follow-up action runs.
 */
public final class AnimatorEndListener extends AnimatorListenerAdapter {
    public final ImagePagerView pager;
    public final ValueAnimator animator;
    public final Runnable action;
    public final int kind;
    public boolean cancelled;

    public AnimatorEndListener(ImagePagerView pager, ValueAnimator animator, Runnable action, int kind) {
        this.pager = pager;
        this.animator = animator;
        this.action = action;
        this.kind = kind;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        cancelled = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (pager.animator == animator) pager.animator = null;
        if (!cancelled && !pager.destroyed) action.run();
    }
}
