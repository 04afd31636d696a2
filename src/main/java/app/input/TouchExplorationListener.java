/*
 * Adjusts the dropdown icon's accessibility importance as touch exploration toggles. The change
 * applies only when the owner's dropdownView exists and InputUtils.isEditable reports it is not
 * editable. The importance is set to 2 (IMPORTANT_FOR_ACCESSIBILITY_NO) while exploration is
 * enabled and to 1 (YES) when it is disabled. A missing or editable view leaves the icon
 * unchanged.
 */
package app.input;

import android.view.accessibility.AccessibilityManager;

import app.transfer.InputUtils;

public final class TouchExplorationListener implements AccessibilityManager.TouchExplorationStateChangeListener {

    public final AutoCompleteEndIconDelegate owner;

    public TouchExplorationListener(AutoCompleteEndIconDelegate owner) {
        this.owner = owner;
    }

    @Override
    public final void onTouchExplorationStateChanged(boolean enabled) {
        final AutoCompleteEndIconDelegate owner = this.owner;
        if (owner.dropdownView != null && !InputUtils.isEditable(owner.dropdownView)) {
            int i;
            if (enabled) {
                i = 2;
            } else {
                i = 1;
            }
            owner.iconView.setImportantForAccessibility(i);
        }
    }
}
