/*
 * Animator listener that, on each frame, passes the animated fraction to
 * ConstantLookups.interpolateFloat twice. The start and end scales give the view's progress, and
 * the end state's pitch and roll give its scale; the view is then invalidated to redraw.
 */
package app.camera;

import android.animation.ValueAnimator;

public final class ViewAnimationUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final AnchorMenuView view;
    public final float startScale;
    public final float endScale;
    public final OrientationSample endState;

    public ViewAnimationUpdater(AnchorMenuView anchorMenuView, float startScale, float endScale, OrientationSample orientationSample) {
        this.view = anchorMenuView;
        this.startScale = startScale;
        this.endScale = endScale;
        this.endState = orientationSample;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        AnchorMenuView view = this.view;
        // The animated value must be a Float, as from a float ValueAnimator, or the cast fails.
        float n = (Float) animation.getAnimatedValue();
        float start = startScale;
        view.progress = ConstantLookups.interpolateFloat(endScale, start, n, start);
        float startValue = endState.pitch;
        view.scale = ConstantLookups.interpolateFloat(endState.roll, startValue, n, startValue);
        view.invalidate();
    }
}
