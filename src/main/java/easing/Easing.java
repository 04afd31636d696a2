package easing;

import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

/**
 * A standard motion curve: a cubic Bezier from (0, 0) to (1, 1). The no-argument curve is
 * linear-out-slow-in; the kinds FAST_OUT_LINEAR_IN and FAST_OUT_SLOW_IN pick the curves they name.
 */
public final class Easing implements Interpolator {
    /** Fast out, linear in: control points (0.4, 0) and (1, 1). */
    public static final int FAST_OUT_LINEAR_IN = 1;
    /** Fast out, slow in: control points (0.4, 0) and (0.2, 1). */
    public static final int FAST_OUT_SLOW_IN = 2;

    private final PathInterpolator curve;

    public Easing() {
        this(0);
    }

    public Easing(int kind) {
        switch (kind) {
            case FAST_OUT_LINEAR_IN:
                curve = new PathInterpolator(0.4f, 0f, 1f, 1f);
                break;
            case FAST_OUT_SLOW_IN:
                curve = new PathInterpolator(0.4f, 0f, 0.2f, 1f);
                break;
            default:
                curve = new PathInterpolator(0f, 0f, 0.2f, 1f);
                break;
        }
    }

    @Override
    public float getInterpolation(float input) {
        return curve.getInterpolation(input);
    }
}
