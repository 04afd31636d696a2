/*
 * Presents a CreatorSettingsView to accessibility services as a SeekBar over the settings'
 * highlightDiffusion, and lets those services set that value directly.
 */
package app.camera;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

public final class SeekBarAccessibilityDelegate extends View.AccessibilityDelegate {
    public final CreatorSettingsView seekBar;

    public SeekBarAccessibilityDelegate(CreatorSettingsView view) {
        this.seekBar = view;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo accessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(view, accessibilityNodeInfo);
        accessibilityNodeInfo.setClassName("android.widget.SeekBar");
        AccessibilityNodeInfo.RangeInfo rangeInfo =
                AccessibilityNodeInfo.RangeInfo.obtain(1, 0.0F, 1.0F, (float) seekBar.settings.highlightDiffusion);
        accessibilityNodeInfo.setRangeInfo(rangeInfo);
        accessibilityNodeInfo.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);
    }

    @Override
    public final boolean performAccessibilityAction(View view, int action, Bundle bundle) {
        // Only set-progress with arguments is handled here. Every other action, and a set-progress
        // on disabled settings, goes to the default handling.
        if (action == android.R.id.accessibilityActionSetProgress && bundle != null) {
            CreatorSettingsView view2 = seekBar;
            if (view2.settings.enabled) {
                // For example, a progress of 0.537 is stored as rint(10.74) / 20 = 0.55.
                float float1 = bundle.getFloat("android.view.accessibility.action.ARGUMENT_PROGRESS_VALUE");
                // Snap to steps of 0.05
                view2.settings.setHighlightDiffusion(Math.rint(float1 * 20.0) / 20.0);
                // Saving, notifyChanged and the redraw come after the value is set, so each of
                // them sees the snapped value.
                view2.pinnedControls.saveSettings(view2.settings);
                view2.actions2.notifyChanged();
                view2.refresh();
                return true;
            }
        }
        return super.performAccessibilityAction(view, action, bundle);
    }
}
