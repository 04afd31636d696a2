// The show/hide animation listener of Material's clear-text end icon delegate (private to the served Material),
// for the app's copy of that delegate (app.input.DropdownEndIconDelegate).
package app.input;

import android.animation.ValueAnimator;

/**
 * Applies the end icon's show and hide animation: kind 0 sets the icon's alpha, kind 1 its scale.
 */
public final class EndIconUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final DropdownEndIconDelegate owner;
    public final int kind;

    public EndIconUpdateListener(DropdownEndIconDelegate owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        float value = (Float) animator.getAnimatedValue();
        if (kind == 1) {
            owner.iconView.setScaleX(value);
            owner.iconView.setScaleY(value);
        } else {
            owner.iconView.setAlpha(value);
        }
    }
}
