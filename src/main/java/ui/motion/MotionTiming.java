/*
 * Holds the timing of one animated property, whose fields callers set directly. equals, hashCode
 * and toString read the same five fields, so two timings built separately compare equal when their
 * numbers and interpolator class match.
 */
package ui.motion;

import android.animation.TimeInterpolator;

/**
 * Timing of one animated property of a MotionSpec: start delay, duration, curve and repeat.
 */
public final class MotionTiming {
    public long delay;
    public long duration;
    public TimeInterpolator interpolator;
    public int repeatCount;
    /** ValueAnimator.RESTART (1) or REVERSE (2). */
    public int repeatMode = 1;

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // The instanceof check also turns away null, so equals(null) is false.
        if (!(other instanceof MotionTiming)) {
            return false;
        }
        MotionTiming timing = (MotionTiming) other;
        // Interpolators are matched only by class, so two of the same class with different
        // settings count as equal; a null interpolator only matches another null.
        return delay == timing.delay && duration == timing.duration && repeatCount == timing.repeatCount
                && repeatMode == timing.repeatMode
                && (interpolator == null ? timing.interpolator == null
                : timing.interpolator != null && interpolator.getClass() == timing.interpolator.getClass());
    }

    @Override
    public int hashCode() {
        // Folds the long into an int by XOR of its high and low halves, e.g. delay 300 gives 300
        // because its high half is 0.
        int result = (int) (delay ^ (delay >>> 32));
        result = 31 * result + (int) (duration ^ (duration >>> 32));
        // Hashes the interpolator's class rather than the instance, so timings that equals accepts
        // also get the same hash.
        result = 31 * result + (interpolator == null ? 0 : interpolator.getClass().hashCode());
        result = 31 * result + repeatCount;
        return 31 * result + repeatMode;
    }

    @Override
    public String toString() {
        // The identity hash tells instances apart in logs even when equals holds.
        return "\n" + getClass().getName() + '{' + Integer.toHexString(System.identityHashCode(this))
                + " delay: " + delay + " duration: " + duration + " interpolator: "
                + (interpolator == null ? null : interpolator.getClass()) + " repeatCount: " + repeatCount
                + " repeatMode: " + repeatMode + "}\n";
    }
}
