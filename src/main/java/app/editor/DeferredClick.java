package app.editor;

import android.view.View;

/**
 * Runs a button's action after the click has been handled, posted on the button, so its press
 * feedback shows before the work starts. kind tells the buttons apart (0 collage chip, 2 output
 * format, 3 output action); a disabled button runs nothing.
 */
public final class DeferredClick implements View.OnClickListener {
    public final View view;
    public final Runnable action;
    public final int kind;

    public DeferredClick(View view, Runnable action, int kind) {
        this.view = view;
        this.action = action;
        this.kind = kind;
    }

    @Override
    public void onClick(View clicked) {
        if (!view.isEnabled()) return;
        view.post(action);
    }
}
