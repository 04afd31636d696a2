/*
 * Focus listener whose kind selects the target. Kind 0 re-runs the dropdown delegate's visibility
 * check and animates to the result. Kind 1 records focus on the autocomplete delegate and, when
 * focus is lost, animates it closed and clears its pending touch. Any other kind treats the target
 * as an OutputSettingsView, which applies its size input once focus leaves.
 */
package app.input;

import app.editor.OutputSettingsView;

public final class FocusDispatcher implements android.view.View.OnFocusChangeListener {

    public final int kind;
    public final Object target;

    public FocusDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onFocusChange(android.view.View v, boolean hasFocus) {
        switch (kind) {
            case 0:
                DropdownEndIconDelegate dropdownEndIconDelegate = (DropdownEndIconDelegate) target;
                dropdownEndIconDelegate.animateTo(dropdownEndIconDelegate.isEndIconVisible());
                break;
            case 1:
                AutoCompleteEndIconDelegate autoCompleteEndIconDelegate = (AutoCompleteEndIconDelegate) target;
                autoCompleteEndIconDelegate.focused = hasFocus;
                autoCompleteEndIconDelegate.updateFocusState();
                if (hasFocus) {
                    return;
                }

                // Only focus loss reaches this point; gaining focus returns above after updating
                // the focus state.
                autoCompleteEndIconDelegate.animateTo(false);
                autoCompleteEndIconDelegate.touchPending = false;
                break;
            default:
                OutputSettingsView outputSettingsView = (OutputSettingsView) target;
                if (hasFocus) {
                    outputSettingsView.getClass();
                    return;
                } else {
                    outputSettingsView.applySizeInput();
                }
                break;
        }
    }
}
