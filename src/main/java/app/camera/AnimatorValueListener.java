/*
 * Feeds each frame of a float ValueAnimator into one field of an AnimatedPreviewView and asks for
 * a redraw; the action code fixed at construction picks the field.
 */
package app.camera;

import android.animation.ValueAnimator;

public final class AnimatorValueListener implements ValueAnimator.AnimatorUpdateListener {

    public final int action;
    public final AnimatedPreviewView owner;

    public AnimatorValueListener(AnimatedPreviewView owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // Action 0 drives fadeAlpha and 1 drives splitPosition, both with an immediate invalidate.
        // Any other code drives progress and defers the redraw to the next animation frame. The
        // casts need a Float animated value.
        switch (action) {
            case 0 -> {
                AnimatedPreviewView view = owner;
                view.fadeAlpha = (float) animation.getAnimatedValue();
                view.invalidate();
            }
            case 1 -> {
                AnimatedPreviewView view = owner;
                view.splitPosition = (float) animation.getAnimatedValue();
                view.invalidate();
            }
            default -> {
                AnimatedPreviewView view = owner;
                view.progress = (float) animation.getAnimatedValue();
                view.postInvalidateOnAnimation();
            }
        }
    }
}
