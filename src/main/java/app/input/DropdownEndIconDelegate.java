/*
 * End-icon delegate that shows the field's end icon only while the field or the icon has focus and
 * there is either text or a custom end drawable. configure() must run before animateTo, because it
 * creates the show set (0.8→1 and 0→1 played together) and the hide animator (1→0) that animateTo
 * uses. Focus changes from the field and from the icon both go through one FocusDispatcher, and
 * clicks go through a ClickActionListener. EndIconUpdateListener receives the frames, and
 * EndIconAnimatorListener toggles the icon's activated state.
 */
package app.input;

import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.motion.MotionUtils;

import app.sheet.DispatchRunnable;
import ui.motion.AnimationUtils2;

public final class DropdownEndIconDelegate extends EndIconDelegate {
    public final ClickActionListener clickListener = new ClickActionListener(0, this);
    public final FocusDispatcher focusListener = new FocusDispatcher(0, this);
    public EditText editText;

    public final int showDuration;
    public final int hideDuration;
    public final TimeInterpolator showInterpolator;
    public final TimeInterpolator hideInterpolator;

    public AnimatorSet showAnimator;
    public ValueAnimator hideAnimator;

    public DropdownEndIconDelegate(EndIconLayout endIconLayout) {
        super(endIconLayout);

        android.content.Context ctx = endIconLayout.getContext();

        // Durations and interpolators are read from theme attributes. When the theme sets none,
        // they fall back to 100 ms, 150 ms, linear and fast-out-slow-in.
        showDuration = MotionUtils.resolveThemeDuration(
                ctx, 2130903977, 100);

        hideDuration = MotionUtils.resolveThemeDuration(
                ctx, 2130903977, 150);

        showInterpolator = MotionUtils.resolveThemeInterpolator(
                ctx, 2130903986, AnimationUtils2.LINEAR_INTERPOLATOR);

        hideInterpolator = MotionUtils.resolveThemeInterpolator(
                ctx, 2130903984, AnimationUtils2.FAST_OUT_SLOW_IN);
    }

    @Override
    public final void configure() {

        // Animation showing the end icon
        ValueAnimator scaleAnimator = ValueAnimator.ofFloat(0.8f, 1f);
        scaleAnimator.setInterpolator(hideInterpolator);
        scaleAnimator.setDuration(hideDuration);
        scaleAnimator.addUpdateListener(new EndIconUpdateListener(this, 1));

        ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0.0f, 1f);
        alphaAnimator.setInterpolator(showInterpolator);
        alphaAnimator.setDuration(showDuration);
        alphaAnimator.addUpdateListener(new EndIconUpdateListener(this, 0));

        showAnimator = new AnimatorSet();
        showAnimator.playTogether(scaleAnimator, alphaAnimator);
        // The start listener (kind 0) marks the icon activated as soon as showing begins.
        showAnimator.addListener(new EndIconAnimatorListener(this, 0));

        // Animation hiding the end icon
        ValueAnimator alphaAnimator2 = ValueAnimator.ofFloat(1f, 0.0f);
        alphaAnimator2.setInterpolator(showInterpolator);
        alphaAnimator2.setDuration(showDuration);
        alphaAnimator2.addUpdateListener(new EndIconUpdateListener(this, 0));

        hideAnimator = alphaAnimator2;
        // The end listener (kind 1) clears the activated state only after hiding has finished.
        alphaAnimator2.addListener(new EndIconAnimatorListener(this, 1));
    }

    public final boolean isEndIconVisible() {
        // Without an attached EditText the icon counts as hidden.
        if (editText == null) {
            return false;
        }

        boolean hasFocus = editText.hasFocus() || iconView.hasFocus();

        boolean hasText = editText.getText().length() > 0;

        boolean hasDrawable = endIconHost.endIconDrawable != null;

        // Example: a focused, empty field with no custom drawable gives false; typing one
        // character makes it true.
        return hasFocus && (hasText || hasDrawable);
    }


    @Override
    public final void setEditText(EditText editText) {
        this.editText = editText;
        // Visibility is applied directly, without going through animateTo.
        textInputLayout.setEndIconVisible(isEndIconVisible());
    }

    @Override
    public final void onStateChanged(boolean isEnabled) {
        // Only animates when a custom end drawable is set; with none, state changes are ignored.
        if (endIconHost.endIconDrawable == null) {
            return;
        }
        animateTo(isEnabled);
    }

    @Override
    public final void postUpdate() {
        if (editText != null) {
            // Posts DispatchRunnable kind 1 to the field's queue, so it runs later on the UI
            // thread rather than inside this call. Nothing is posted until an EditText has been
            // set.
            editText.post(new DispatchRunnable(1, this));
        }
    }

    @Override
    public final void refreshVisibility() {
        // Re-checks visibility only when no custom drawable is set, the opposite condition to
        // onStateChanged.
        if (this.endIconHost.endIconDrawable != null) {
            return;
        }
        animateTo(isEndIconVisible());
    }

    public final void animateTo(boolean visible) {
        // When the icon's visibility already equals the target, the animation is jumped to its
        // end instead of played.
        boolean checked = textInputLayout.isEndIconVisible() == visible;

        // The opposite animator is cancelled first so the two never run together. A request to
        // show while showAnimator is already running does nothing, because the second branch
        // handles only hiding.
        if (visible && !showAnimator.isRunning()) {
            hideAnimator.cancel();
            showAnimator.start();
            if (checked) {
                showAnimator.end();
                return;
            }
            return;
        }

        // Hiding restarts hideAnimator even if it is already running.
        if (!visible) {
            showAnimator.cancel();
            hideAnimator.start();
            if (checked) {
                hideAnimator.end();
            }
        }
    }


    @Override
    public final View.OnFocusChangeListener getEditTextFocusListener() {
        return this.focusListener;
    }

    @Override
    public final int getContentDescriptionRes() {
        return 2131689563;
    }

    @Override
    public final int getIconRes() {
        return 2131165439;
    }

    @Override
    public final View.OnClickListener getEndIconClickListener() {
        return this.clickListener;
    }

    @Override
    public final View.OnFocusChangeListener getEndIconFocusListener() {
        return this.focusListener;
    }
}
