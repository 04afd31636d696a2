package app.editor;

import android.view.View;

/** Runs an action when its view is clicked while enabled (the design editor's action buttons). */
public final class ViewClickAction implements View.OnClickListener {
    public final View view;
    public final Runnable action;
    public final int kind;

    public ViewClickAction(View view, Runnable action, int kind) {
        this.view = view;
        this.action = action;
        this.kind = kind;
    }

    @Override
    public void onClick(View clicked) {
        if (view.isEnabled() && action != null) {
            action.run();
        }
    }
}
