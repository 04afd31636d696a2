package app.editor;

import java.util.LinkedHashMap;

public final class ExportOptionsListener implements ResultCallback2 {
    public final WorkflowTransition renderer;

    public ExportOptionsListener(WorkflowTransition workflowTransition) {
        this.renderer = workflowTransition;
    }

    @Override
    public final void onResult(app.state.UiState uiState) {
        LinkedHashMap linkedHashMap = (LinkedHashMap) uiState.doubleValues;
        // A missing output.editablePhoto option counts as false; a non-Boolean value fails the
        // cast.
        boolean zBooleanValue = ((Boolean) ((LinkedHashMap) uiState.booleanValues).getOrDefault("output.editablePhoto", false)).booleanValue();
        WorkflowTransition workflowTransition = this.renderer;
        workflowTransition.settings = linkedHashMap;
        workflowTransition.editablePhoto = zBooleanValue;
        // Both fields are set before apply() so it sees them together.
        workflowTransition.apply();
    }
}
