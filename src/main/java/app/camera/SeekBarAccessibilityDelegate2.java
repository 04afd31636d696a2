/*
 * Makes any view report itself to accessibility services as a SeekBar.
 */
package app.camera;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

public final class SeekBarAccessibilityDelegate2 extends View.AccessibilityDelegate {
    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
        // The default node info is filled first, and then only the class name is replaced.
        super.onInitializeAccessibilityNodeInfo(view, info);
        info.setClassName("android.widget.SeekBar");
    }
}
