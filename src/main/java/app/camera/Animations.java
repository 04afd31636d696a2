package app.camera;

import android.animation.ValueAnimator;

import com.mm.camera.ImageDetailActivity;

/**
 * Listeners of the detail screen's animations. (The library part wrote the kinds its screens use;
 * other parts add the nested classes and kinds of their own call sites.)
 */
public final class Animations {
    private Animations() {
    }

    /**
     * Hands each animated value on: kind 3 fades the detail screen's controls (fadeProgress),
     * kind 7 gives it to a FloatValueListener.
     */
    public static final class AnimatorUpdateDispatcher implements ValueAnimator.AnimatorUpdateListener {
        public final int kind;
        public final Object target;

        public AnimatorUpdateDispatcher(int kind, Object target) {
            this.kind = kind;
            this.target = target;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float value = (Float) animation.getAnimatedValue();
            if (kind == 3) {
                ImageDetailActivity activity = (ImageDetailActivity) target;
                activity.fadeProgress = value;
                activity.updateOverlayAlpha();
                return;
            }
            ((FloatValueListener) target).onValueChanged(value);
        }
    }

    /** Kind 21: the detail pager's page strip follows the value (its x offset in pixels). */
    public static final class WindowOps implements FloatValueListener {
        public final int kind;
        public final Object target;

        public WindowOps(int kind, Object target) {
            this.kind = kind;
            this.target = target;
        }

        @Override
        public void onValueChanged(float value) {
            if (kind != 21) throw new IllegalStateException("Unknown WindowOps kind " + kind);
            ImagePagerView pager = (ImagePagerView) target;
            pager.pageOffsetX = value;
            pager.slider.setTranslationX(value);
        }
    }
}
