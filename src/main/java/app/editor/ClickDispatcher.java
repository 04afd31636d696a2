package app.editor;

import android.view.View;

/**
 * Clicks on a BottomMenu's edge buttons: kind 0 is the back button (the listener's onDismiss),
 * any other kind the more button (onApply). Clicks are dropped while the menu is disabled or has
 * no listener.
 */
public final class ClickDispatcher implements View.OnClickListener {
    public final BottomMenu menu;
    public final int kind;

    public ClickDispatcher(BottomMenu menu, int kind) {
        this.menu = menu;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        StudioActions listener = menu.listener;
        if (listener == null || !menu.isEnabled()) return;
        if (kind == 0) listener.onDismiss();
        else listener.onApply();
    }
}
