/*
 * Drives an animation across several categories. On each animator frame it interpolates every
 * enabled entry between its start and end value using the animated fraction. It passes the result
 * to clampScroll and then refreshes that category.
 */
package app.camera;

import android.animation.ValueAnimator;

public final class TransitionUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final CameraPickerScene owner;
    public final ItemCategory[] views;
    public final boolean[] enabled;
    public final float[] startValues, endValues;

    public TransitionUpdateListener(
            CameraPickerScene owner,
            ItemCategory[] views,
            boolean[] enabled,
            float[] startValues,
            float[] endValues) {
        this.owner = owner;
        this.views = views;
        this.enabled = enabled;
        this.startValues = startValues;
        this.endValues = endValues;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        float t = (float) animation.getAnimatedValue();
        // The enabled, start and end arrays are indexed alongside views, so each needs at least as
        // many entries as views.
        for (int i = 0; i < views.length; ++i) {
            if (!enabled[i]) {
                continue;
            }
            owner.clampScroll(views[i], ConstantLookups.interpolateFloat(endValues[i], startValues[i], t, startValues[i]));
            owner.updateCategory(views[i]);
        }
    }
}
