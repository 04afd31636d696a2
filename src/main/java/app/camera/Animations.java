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

    /**
     * Touches on a drawn control (camera2's kinds; other parts add theirs): kind 1 is the focused
     * effects sheet's light-leak slider, where a press or drag sets the percentage under the finger.
     */
    public static final class OptionTouchListener implements android.view.View.OnTouchListener {
        public final int kind;
        public final Object target;

        public OptionTouchListener(int kind, Object target) {
            this.kind = kind;
            this.target = target;
        }

        @Override
        public boolean onTouch(android.view.View view, android.view.MotionEvent event) {
            switch (kind) {
                case 1: {
                    FocusedEffectsView sheet = (FocusedEffectsView) target;
                    int action = event.getActionMasked();
                    if (action == android.view.MotionEvent.ACTION_CANCEL) {
                        view.setPressed(false);
                        sheet.invalidate();
                        return true;
                    }
                    if (action != android.view.MotionEvent.ACTION_DOWN && action != android.view.MotionEvent.ACTION_MOVE
                            && action != android.view.MotionEvent.ACTION_UP) {
                        return false;
                    }
                    view.getParent().requestDisallowInterceptTouchEvent(action != android.view.MotionEvent.ACTION_UP);
                    view.setPressed(action != android.view.MotionEvent.ACTION_UP);
                    android.graphics.RectF bar = sheet.sliderRect;
                    // The slider view's x is taken into the sheet's coordinates, then onto the bar.
                    float x = view.getLeft() + event.getX();
                    float fraction = bar.width() <= 0f ? 0f : (x - bar.left) / bar.width();
                    int percentage = Math.round(Math.max(0f, Math.min(1f, fraction)) * 100f);
                    sheet.settings.setOptionValue(sheet.mode.modelId, "light_leak_percentage", String.valueOf(percentage));
                    sheet.updateAccessibility();
                    sheet.invalidate();
                    return true;
                }
                default:
                    return false;
            }
        }
    }
}
