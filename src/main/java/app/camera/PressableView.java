/*
 * A bare view that detects taps itself and runs a Runnable on a click. Touch down starts tracking
 * and shows the pressed state. Moving beyond the system touch slop cancels tracking. Lifting
 * inside the view's bounds while still tracking calls performClick, which runs the callback when
 * the view is enabled. A second pointer or a cancel ends the gesture without a click.
 */
package app.camera;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public final class PressableView extends View {
    public final Runnable onPress;
    public final int touchSlop;
    public float downX;
    public float downY;
    public boolean tracking;

    public PressableView(Context context, Runnable onPress) {
        super(context);
        this.onPress = onPress;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Skips redundant updates. On a real change it invalidates the parent as well, so anything the
     * parent draws for this state is refreshed.
     */
    public final void setPressedState(boolean pressed) {
        if (isPressed() == pressed) {
            return;
        }
        setPressed(pressed);
        if (getParent() instanceof View) {
            ((View) getParent()).invalidate();
        }
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        if (isEnabled() && onPress != null) {
            onPress.run();
        }
        return true;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Returning false when disabled passes the whole gesture on, so the view never enters the
        // pressed state.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tracking = true;
                setPressedState(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    float dx = event.getX() - downX;
                    float dy = event.getY() - downY;
                    float slop = Math.max(0, touchSlop);
                    // Squared distances are compared, so no square root is needed. For example,
                    // with a slop of 8, a move of (6, 6) gives 72 > 64, which cancels the press.
                    if (dx * dx + dy * dy > slop * slop) {
                        tracking = false;
                        setPressedState(false);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                // The bounds are in view coordinates: left and top are inclusive, right and bottom
                // exclusive. A release outside them, or after tracking was lost, produces no
                // click.
                boolean inside = tracking
                    && event.getX() >= 0F
                    && event.getY() >= 0F
                    && event.getX() < getWidth()
                    && event.getY() < getHeight();
                // Tracking and the pressed state are reset before the callback runs, so the view
                // is already released if onPress changes the UI.
                tracking = false;
                setPressedState(false);
                if (inside) {
                    performClick();
                }
                return true;
            // A second finger aborts the tap, as a cancel does. The gesture stays consumed, but no
            // click follows.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                setPressedState(false);
                return true;
            default:
                return true;
        }
    }
}
