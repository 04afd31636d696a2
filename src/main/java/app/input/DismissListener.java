/*
 * When an AutoCompleteTextView's dropdown closes, marks a pending touch on the owning delegate,
 * stamps the uptime and animates the icon closed. TouchDispatcher kind 0 keeps that mark only if
 * the next ACTION_UP arrives within 300 ms.
 */
package app.input;

import android.os.SystemClock;
import android.widget.AutoCompleteTextView;

public final class DismissListener implements AutoCompleteTextView.OnDismissListener {
    public DismissListener(AutoCompleteEndIconDelegate autoCompleteEndIconDelegate) {
        this.owner = autoCompleteEndIconDelegate;
    }

    public final AutoCompleteEndIconDelegate owner;

    @Override
    public final void onDismiss() {
        final AutoCompleteEndIconDelegate owner = this.owner;
        owner.touchPending = true;
        owner.lastTouchTime = SystemClock.uptimeMillis();
        owner.animateTo(false);
    }
}
