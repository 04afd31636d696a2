/*
 * Captures the per-property timing and values of ObjectAnimators loaded from an animator resource.
 * loadFromResource inflates the resource and hands its animators to fromAnimators. Under each
 * animator's property name, fromAnimators puts its PropertyValuesHolder array into propertyValues
 * and a MotionTiming into timings, holding delay, duration, interpolator and repeat settings.
 * Equality and hash code depend on timings alone.
 */
package ui.motion;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import l.h_2;

public final class MotionSpec {
    public final h_2 timings = new h_2(0);
    public final h_2 propertyValues = new h_2(0);

    /**
     * An AnimatorSet contributes its child animators, a lone animator is wrapped in a one-element
     * list, and a null result returns null; any exception, including the IllegalArgumentException
     * thrown for a non-ObjectAnimator child, is logged and yields null.
     */
    public static MotionSpec loadFromResource(Context context, int resId) {
        try {
            Animator anim = AnimatorInflater.loadAnimator(context, resId);
            if (anim instanceof AnimatorSet) {
                return fromAnimators(((AnimatorSet) anim).getChildAnimations());
            } else if (anim != null) {
                ArrayList<Animator> animList = new ArrayList<>();
                animList.add(anim);
                return fromAnimators(animList);
            } else {
                return null;
            }
        } catch (Exception e) {
            // The resource id is printed in hex, so id 255 appears as #0xff.
            Log.w("MotionSpec", "Can't load animation resource ID #0x" + Integer.toHexString(resId), e);
            return null;
        }
    }

    public static MotionSpec fromAnimators(ArrayList<Animator> animList) {
        MotionSpec motionSpec = new MotionSpec();
        for (Animator anim : animList) {
            if (anim instanceof ObjectAnimator) {
                ObjectAnimator animator = (ObjectAnimator) anim;
                String key = animator.getPropertyName();
                PropertyValuesHolder[] holders = animator.getValues();
                motionSpec.propertyValues.put(key, holders);
                String key2 = animator.getPropertyName();
                long delay = animator.getStartDelay();
                long duration = animator.getDuration();
                TimeInterpolator interp = animator.getInterpolator();
                MotionTiming timing = new MotionTiming();
                // The repeat fields get defaults here, which are replaced below by the animator's
                // own repeat count and mode.
                timing.repeatCount = 0;
                timing.repeatMode = 1;
                timing.delay = delay;
                timing.duration = duration;
                timing.interpolator = interp;
                timing.repeatCount = animator.getRepeatCount();
                timing.repeatMode = animator.getRepeatMode();
                motionSpec.timings.put(key2, timing);
            } else {
                throw new IllegalArgumentException("Animator must be an ObjectAnimator: " + anim);
            }
        }
        return motionSpec;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MotionSpec)) {
            return false;
        }
        // propertyValues is ignored, so specs with equal timings but different values compare
        // equal; hashCode also uses only timings, which keeps the two consistent.
        return timings.equals(((MotionSpec) other).timings);
    }

    @Override
    public final int hashCode() {
        return timings.hashCode();
    }

    @Override
    public final String toString() {
        return "\n" + getClass().getName() + '{' + Integer.toHexString(System.identityHashCode(this)) + " timings: " + timings + "}\n";
    }
}
