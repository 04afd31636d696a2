/*
 * Animator update listener that moves one category's scroll between a start and an end value. It
 * can reshape progress with a frame-based decay curve, and after each step it refreshes that
 * category on the owner.
 */
package app.camera;

import android.animation.ValueAnimator;

public final class EasedAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final CameraPickerScene owner;

    public final boolean eased;

    public final long frames;

    public final ItemCategory target;

    public final float startValue;
    public final float endValue;

    public EasedAnimationListener(
            CameraPickerScene owner,
            boolean eased,
            long frames,
            ItemCategory target,
            float startValue,
            float endValue
    ) {
        this.owner = owner;
        this.eased = eased;
        this.frames = frames;
        this.target = target;
        this.startValue = startValue;
        this.endValue = endValue;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        final CameraPickerScene owner = this.owner;
        // Updates from an animator that is no longer the owner's settle animator are ignored, so a
        // replaced animation cannot move the scroll.
        if (animation != owner.settleAnimator) {
            return;
        }
        float factor = (Float) animation.getAnimatedValue();
        if (eased) {
            // Progress is clamped to [0, 1]. Values of 0 and 1 bypass the curve, and a zero or
            // negative frame count also bypasses it, pinning progress at 0.
            factor = Math.max(0f, Math.min(1f, factor));
            if (factor <= 0f) {
                factor = 0f;
            } else if (frames <= 0) {
                factor = 0f;
            } else if (factor >= 1f) {
                factor = 1f;
            } else {
                // Exponential decay easing over the given number of frames.
                final double numerator = 1d - Math.pow(0.9980000257492065, frames * factor);
                final double denominator = 1d - Math.pow(0.9980000257492065, frames);
                if (!(denominator <= 0d)) {
                    // For example, frames 100 at progress 0.5 gives (1 − 0.998^50)/(1 − 0.998^100)
                    // ≈ 0.0953/0.1814 ≈ 0.525, so progress runs slightly ahead of linear.
                    factor = (float) (numerator / denominator);
                }
            }
        }
        owner.setScroll(target, Interpolation.blend(endValue, startValue, factor, startValue));
        // updateCategory runs after setScroll so it works from the new scroll value.
        owner.updateCategory(target);
    }
}
