/*
 * Click listener that runs its action only while the given button is enabled, so a click on a
 * disabled button does nothing.
 */
package app.editor;

import android.view.View;
import android.widget.ImageButton;

public final class EnabledClickListener implements View.OnClickListener {
    public final ImageButton button;
    public final Runnable action;
    public final int mode;

    public EnabledClickListener(ImageButton button, Runnable runnable, int tag) {
        this.mode = tag;
        this.button = button;
        this.action = runnable;
    }

    @Override
    public final void onClick(View view) {
        // All three branches act alike, so mode does not change what a click does.
        switch (this.mode) {
            case 0:
                if (this.button.isEnabled()) {
                    this.action.run();
                }
                return;
            case 1:
                if (this.button.isEnabled()) {
                    this.action.run();
                }
                return;
            default:
                if (this.button.isEnabled()) {
                    this.action.run();
                }
        }
    }
}
