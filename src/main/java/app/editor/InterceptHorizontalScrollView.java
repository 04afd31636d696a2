/*
 * A horizontal scroller that keeps its ancestors from taking over a gesture once it has started.
 * On touch-down it asks the parent chain not to intercept, and it lifts that request when the
 * gesture ends. An enclosing scrolling container therefore can't steal a horizontal drag partway
 * through. The mode is fixed at construction.
 */
package app.editor;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public final class InterceptHorizontalScrollView extends HorizontalScrollView {
    public final int mode;

    public InterceptHorizontalScrollView(Context context, int mode) {
        super(context);
        this.mode = mode;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent motionEvent) {
        switch (this.mode) {
            case 0:
                // Action 0 is ACTION_DOWN. The request is made before dispatch, so the parent
                // skips interception for the moves that follow.
                if (motionEvent.getActionMasked() == 0) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                boolean dispatchTouchEvent = super.dispatchTouchEvent(motionEvent);
                // Actions 1 and 3 are ACTION_UP and ACTION_CANCEL. The request is released only
                // after the event is handled, so the next gesture starts with normal parent
                // interception.
                if (motionEvent.getActionMasked() == 1 || motionEvent.getActionMasked() == 3) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return dispatchTouchEvent;
            // Other modes take the same steps as mode 0.
            default:
                if (motionEvent.getActionMasked() == 0) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                boolean dispatched = super.dispatchTouchEvent(motionEvent);
                if (motionEvent.getActionMasked() == 1 || motionEvent.getActionMasked() == 3) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return dispatched;
        }
    }
}
