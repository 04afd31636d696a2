/*
 * Makes a view present itself to accessibility services as a checkable switch or radio button,
 * with a checked state fixed at construction.
 */
package app.camera;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

public final class CheckableAccessibilityDelegate
extends View.AccessibilityDelegate {
    public final int kind;
    public final boolean checked;

    public CheckableAccessibilityDelegate(boolean checked, int n) {
        this.kind = n;
        this.checked = checked;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        // Kind 0 reports a Switch; every other kind falls through to the RadioButton branch.
        switch (this.kind) {
            case 0: {
                // The super call runs first, so its default node fields are filled in before the
                // class name and checked state replace them.
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName("android.widget.Switch");
                info.setCheckable(true);
                info.setChecked(this.checked);
                return;
            }
        }
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setClassName("android.widget.RadioButton");
        info.setCheckable(true);
        info.setChecked(this.checked);
    }
}
