/*
 * Handles taps on the two selection mask mode buttons. Mode 0 selects brush by clearing the shared
 * enabled flag, and any other mode selects rectangle by setting it. Each tap then refreshes the
 * panel's selection and reports the chosen mode under the ui.selectionMask.mode key to the
 * listener.
 */
package app.editor;

import android.view.View;

public final class SelectionModeClickListener implements View.OnClickListener {
    public final int mode;
    public final MaskControlPanel controller;
    public final NumericEditState state;
    public final EditListener settings;

    public SelectionModeClickListener(
            MaskControlPanel controller,
            NumericEditState state,
            EditListener settings,
            int mode) {
        this.mode = mode;
        this.controller = controller;
        this.state = state;
        this.settings = settings;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                MaskControlPanel controller = this.controller;
                final NumericEditState state = this.state;
                final EditListener settings = this.settings;
                // The stamp advances only when the flag actually flips. A repeat tap on the mode
                // that is already active leaves the stamp unchanged, but it still refreshes and
                // reports the choice.
                if (state.enabled) {
                    state.enabled = false;
                    state.stamp += 1L;
                }
                controller.refreshSelection();
                settings.onOptionChosen("ui.selectionMask.mode", "brush");
                break;
            default:
                MaskControlPanel controller2 = this.controller;
                final NumericEditState state2 = this.state;
                final EditListener settings2 = this.settings;
                if (!state2.enabled) {
                    state2.enabled = true;
                    state2.stamp += 1L;
                }
                controller2.refreshSelection();
                settings2.onOptionChosen("ui.selectionMask.mode", "rectangle");
                break;
        }
    }
}
