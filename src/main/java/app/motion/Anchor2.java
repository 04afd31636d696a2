package app.motion;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.animation.PathInterpolator;

import java.util.ArrayList;

import app.camera.UiHelpers;

/**
 * The onboarding screen's animations. Every animator it starts is tracked so cancelAll() stops
 * them when the page changes or the screen goes away. With system animations off, one-shot
 * animations jump to their end value and looping ones are skipped.
 */
public final class Anchor2 {
    public static final PathInterpolator easeOut = new PathInterpolator(0.2f, 0f, 0f, 1f);
    public final Activity context;
    public final ArrayList<Animator> animators = new ArrayList<>();
    public boolean paused;

    public Anchor2(Activity context) {
        this.context = context;
    }

    public final void track(Animator animator) {
        animators.add(animator);
        animator.start();
        if (paused) animator.pause();
    }

    public final void cancelAll() {
        ArrayList<Animator> tracked = new ArrayList<>(animators);
        animators.clear();
        for (Animator animator : tracked) {
            animator.cancel();
        }
    }

    /** Pauses the tracked animators while the screen is in the background, and resumes them. */
    public final void setPaused(boolean paused) {
        this.paused = paused;
        for (Animator animator : new ArrayList<>(animators)) {
            if (paused) animator.pause();
            else animator.resume();
        }
    }

    /** Plays the property through the values once. */
    public final void animateValues(View view, String property, long duration, long delay, float... values) {
        if (UiHelpers.areAnimationsDisabled(context)) {
            ObjectAnimator.ofFloat(view, property, values[values.length - 1]).setDuration(0L).start();
            return;
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, property, values);
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        animator.setInterpolator(easeOut);
        track(animator);
    }

    /** Swings the property between from and to for as long as the screen shows. */
    public final void animateRange(View view, String property, long duration, long delay, float from, float to) {
        if (UiHelpers.areAnimationsDisabled(context)) {
            return;
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, property, from, to);
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        track(animator);
    }

    /** Fades the view in while it rises by distanceDp. */
    public final void animateEntrance(View view, long delay, float distanceDp) {
        if (UiHelpers.areAnimationsDisabled(context)) {
            view.setAlpha(1f);
            view.setTranslationY(0f);
            return;
        }
        view.setAlpha(0f);
        view.setTranslationY(UiHelpers.dpToPx(context, distanceDp));
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, view.getTranslationY(), 0f));
        set.setDuration(420L);
        set.setStartDelay(delay);
        set.setInterpolator(easeOut);
        track(set);
    }
}
