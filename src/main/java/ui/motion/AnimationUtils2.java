/*
 * Shared static easing curves and interpolation helpers; lerpClamped maps a position inside a
 * range to a progress fraction before calling lerp, which delegates to ConstantLookups.
 */
package ui.motion;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import app.camera.ConstantLookups;

import easing.Easing;

public abstract class AnimationUtils2 {
    public static final LinearInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    public static final Easing FAST_OUT_LINEAR_IN = new Easing(Easing.FAST_OUT_LINEAR_IN);
    public static final Easing DEFAULT_INTERPOLATOR = new Easing();
    public static final Easing FAST_OUT_SLOW_IN = new Easing(Easing.FAST_OUT_SLOW_IN);

    static {
        new DecelerateInterpolator();
    }

    public static float lerp(float start, float end, float progress) {
        return ConstantLookups.interpolateFloat(end, start, progress, start);
    }

    /**
     * A value at or beyond either end returns that end without dividing, so rangeStart equal to
     * rangeEnd is handled; with rangeStart 10, rangeEnd 20 and x 15, lerp gets progress 0.5.
     */
    public static float lerpClamped(float start, float end, float rangeStart, float rangeEnd, float x) {
        if (x <= rangeStart) {
            return start;
        }
        if (x >= rangeEnd) {
            return end;
        }
        return lerp(start, end, (x - rangeStart) / (rangeEnd - rangeStart));
    }

    /**
     * Math.round rounds halves up, so start 0, end 10 and progress 0.25 give 0 + round(2.5) = 3.
     */
    public static int lerpInt(int start, float progress, int end) {
        return start + Math.round(progress * (end - start));
    }
}
