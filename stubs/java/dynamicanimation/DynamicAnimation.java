// Stand-in for the pieces of androidx.dynamicanimation (1.1: frame-driven spring animations) that
// app.sheet.DispatchRunnable kind 5, a copy of that library's frame callback, works on. The library is
// not served (neither is the newer Material that uses it); nothing in the app starts a spring animation.
package dynamicanimation;

import android.animation.ValueAnimator;
import android.view.Choreographer;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class DynamicAnimation {

    private DynamicAnimation() {}

    /** Runs the spring animations of one thread on its frame callbacks. */
    public static final class AnimationHandler {
        private static final ThreadLocal<AnimationHandler> INSTANCE = ThreadLocal.withInitial(AnimationHandler::new);

        public final AnimationCallbackDispatcher callbackBundle = new AnimationCallbackDispatcher(this);
        public final ArrayList<SpringAnimation> animations = new ArrayList<>();
        /** Start times (uptime ms) of animations started with a delay. */
        public final l.h_2 delayedStarts = new l.h_2(0);
        /** The animator duration scale; frame times are divided by it. */
        public float durationScale = 1.0f;
        /** Set when a finished animation left a null slot in animations. */
        public boolean dirty;
        /** Holds the registered DurationScaleListener (API 33+). */
        public final PlatformHandle scaleListenerHolder = new PlatformHandle();
        /** Holds the Choreographer that frames are requested from. */
        public final PlatformHandle frameHolder = new PlatformHandle();
        /** The frame step: app.sheet.DispatchRunnable kind 5 on this handler. */
        public final Runnable frameRunnable = new app.sheet.DispatchRunnable(5, this);

        public AnimationHandler() {
            frameHolder.handle = Choreographer.getInstance();
        }

        public static AnimationHandler getInstance() {
            return INSTANCE.get();
        }
    }

    /** Hands a frame to its handler. */
    public static final class AnimationCallbackDispatcher {
        public final AnimationHandler payload;

        public AnimationCallbackDispatcher(AnimationHandler payload) {
            this.payload = payload;
        }
    }

    /** A value moved by a spring toward its final position, frame by frame. */
    public static final class SpringAnimation {
        public final SpringForce spring = new SpringForce();
        public float value;
        public float velocity;
        /** Uptime of the last frame; 0 before the first frame. */
        public long lastFrameTime;
        public boolean running;
        /** Set to jump to the final position on the next frame. */
        public boolean endRequested;
        /** A final position to take over on the next frame; Float.MAX_VALUE when none. */
        public float pendingPosition = Float.MAX_VALUE;
        public final ArrayList<Object> endListeners = new ArrayList<>();
        public final ArrayList<Consumer<Float>> updateListeners = new ArrayList<>();

        public static AnimationHandler scheduler() {
            return AnimationHandler.getInstance();
        }

        /** Sends the current value to the update listeners. */
        public void dispatchValue(float value) {
            for (Consumer<Float> listener : new ArrayList<>(updateListeners)) {
                listener.accept(value);
            }
        }
    }

    /** A damped spring: stiffness and damping ratio, final position and rest thresholds. */
    public static final class SpringForce {
        public double stiffness = 1500.0;
        public double dampingRatio = 0.5;
        public double finalPosition;
        /** At rest when closer than this to the final position ... */
        public double valueThreshold = 0.75;
        /** ... and slower than this (per second). */
        public double velocityThreshold = 0.75 * 62.5;

        /** Position and velocity after deltaMillis, from the closed-form solution of the damped oscillator. */
        public MassState update(double position, double velocity, long deltaMillis) {
            double t = deltaMillis / 1000.0;
            double x0 = position - finalPosition;
            double w = Math.sqrt(stiffness);
            double z = dampingRatio;
            double x;
            double v;
            if (z > 1.0) {
                double root = Math.sqrt(z * z - 1.0);
                double r1 = -w * (z - root);
                double r2 = -w * (z + root);
                double c2 = (velocity - r1 * x0) / (r2 - r1);
                double c1 = x0 - c2;
                x = c1 * Math.exp(r1 * t) + c2 * Math.exp(r2 * t);
                v = c1 * r1 * Math.exp(r1 * t) + c2 * r2 * Math.exp(r2 * t);
            } else if (z == 1.0) {
                double c2 = velocity + w * x0;
                double decay = Math.exp(-w * t);
                x = (x0 + c2 * t) * decay;
                v = (c2 - w * (x0 + c2 * t)) * decay;
            } else {
                double wd = w * Math.sqrt(1.0 - z * z);
                double c2 = (velocity + z * w * x0) / wd;
                double decay = Math.exp(-z * w * t);
                double cos = Math.cos(wd * t);
                double sin = Math.sin(wd * t);
                x = decay * (x0 * cos + c2 * sin);
                v = -z * w * x + decay * (-x0 * wd * sin + c2 * wd * cos);
            }
            return new MassState((float) (x + finalPosition), (float) v);
        }
    }

    /** A spring's position and velocity after a step. */
    public static final class MassState {
        public final float value;
        public final float velocity;

        public MassState(float value, float velocity) {
            this.value = value;
            this.velocity = velocity;
        }
    }

    /** Follows the animator duration scale (API 33+). */
    public static final class DurationScaleListener implements ValueAnimator.DurationScaleChangeListener {
        public final AnimationHandler handler;

        public DurationScaleListener(AnimationHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onChanged(float scale) {
            handler.durationScale = scale;
        }
    }

    /** Runs a frame step on the next Choreographer frame. */
    public static final class FrameCallbackAdapter implements Choreographer.FrameCallback {
        public final Runnable step;

        public FrameCallbackAdapter(Runnable step) {
            this.step = step;
        }

        @Override
        public void doFrame(long frameTimeNanos) {
            step.run();
        }
    }

    /** Holds a platform object (the Choreographer, the registered scale listener). */
    public static final class PlatformHandle {
        public Object handle;
    }
}
