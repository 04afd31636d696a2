/*
 * Dims a touched view to 72% opacity on press and restores full opacity on release or cancel.
 * Returning false leaves the event unconsumed, so the view's own click handling still runs.
 */
package app.camera;

import android.view.MotionEvent;
import android.view.View;

public final class AlphaTouchListener implements View.OnTouchListener {
    public final int mode;

    public AlphaTouchListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Any mode other than 0 falls to the default branch, which matches case 0 step for step,
        // so the mode value has no effect on behaviour.
        switch (mode) {
            case 0:
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    view.setAlpha(0.72f);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    view.setAlpha(1f);
                }
                return false;
            case 1:
            default:
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    view.setAlpha(0.72f);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    view.setAlpha(1f);
                }
                return false;
        }
    }
}
