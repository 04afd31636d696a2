package app.input;

import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.view.View;
import android.widget.AutoCompleteTextView;

/**
 * End icon of a text field with a dropdown list: a tap on the field or on the icon opens or
 * closes the list, and the icon follows the list's state. A tap that the list's own dismissal
 * already handled (within 300 ms, see TouchDispatcher kind 0) is not applied twice.
 */
public final class AutoCompleteEndIconDelegate {
    public final AutoCompleteTextView dropdownView;
    public final View iconView;
    /** Fades the icon back in after a state change (AnimatorUpdateDispatcher kind 0). */
    public final ValueAnimator animator;
    public boolean focused;
    public boolean touchPending;
    public long lastTouchTime = Long.MAX_VALUE;
    public boolean dropdownShown;

    public AutoCompleteEndIconDelegate(AutoCompleteTextView dropdownView, View iconView) {
        this.dropdownView = dropdownView;
        this.iconView = iconView;
        this.animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        this.animator.setDuration(67L);
        this.animator.addUpdateListener(new AnimatorUpdateDispatcher(0, this));
        dropdownView.setOnDismissListener(new DismissListener(this));
        dropdownView.setOnFocusChangeListener(new FocusDispatcher(1, this));
        dropdownView.setOnTouchListener(new TouchDispatcher(0, this));
    }

    /** Opens the list when closed and closes it when open, unless the tap was already handled. */
    public void updateDropdownState() {
        if (touchPending && SystemClock.uptimeMillis() - lastTouchTime <= 300) {
            touchPending = false;
            return;
        }
        touchPending = false;
        animateTo(!dropdownShown);
        if (dropdownShown) {
            dropdownView.requestFocus();
            dropdownView.showDropDown();
        } else {
            dropdownView.dismissDropDown();
        }
    }

    /** The icon reads as active while the field has focus or the list is open. */
    public void updateFocusState() {
        iconView.setActivated(focused || dropdownShown);
    }

    /** Moves the icon to the open or closed state, fading it back in. */
    public void animateTo(boolean shown) {
        if (dropdownShown == shown) {
            return;
        }
        dropdownShown = shown;
        iconView.setSelected(shown);
        updateFocusState();
        animator.cancel();
        animator.start();
    }
}
