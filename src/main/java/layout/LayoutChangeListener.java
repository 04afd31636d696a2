package layout;

import android.view.View;

/**
 * Runs a task once, after the first layout that gives the view a size (kind 1: the studio retries
 * opening a panel that needs the canvas bounds).
 */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final View view;
    public final Runnable task;
    public final int kind;

    public LayoutChangeListener(View view, Runnable task, int kind) {
        this.view = view;
        this.task = task;
        this.kind = kind;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left <= 0 || bottom - top <= 0) return;
        v.removeOnLayoutChangeListener(this);
        // Posted, so the task runs after this layout pass and not inside it.
        v.post(task);
    }
}
