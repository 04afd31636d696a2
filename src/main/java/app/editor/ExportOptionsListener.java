/*
 * Passes a UI state result on to a perspective correction view. The state's double map becomes the
 * view's values. The "output.editablePhoto" boolean, or false when that key is absent, becomes its
 * enabled flag.
 */
package app.editor;

import java.util.LinkedHashMap;

public final class ExportOptionsListener implements ResultCallback2 {
    public final PerspectiveCorrectionView renderer;

    public ExportOptionsListener(PerspectiveCorrectionView workflowTransition) {
        this.renderer = workflowTransition;
    }

    @Override
    public final void onResult(app.state.UiState uiState) {
        // The cast assumes doubleValues is a LinkedHashMap at runtime; any other map type throws
        // ClassCastException here.
        LinkedHashMap linkedHashMap = (LinkedHashMap) uiState.doubleValues;
        boolean zBooleanValue = ((Boolean) ((LinkedHashMap) uiState.booleanValues).getOrDefault("output.editablePhoto", false)).booleanValue();
        PerspectiveCorrectionView workflowTransition = this.renderer;
        workflowTransition.values = linkedHashMap;
        workflowTransition.enabled = zBooleanValue;
        // Both fields are set before refresh() so it sees them together.
        workflowTransition.refresh();
    }
}
