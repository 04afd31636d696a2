package app.session;

import app.editor.WorkspaceSession;

/**
 * The history step that a workspace session is applying: the backend and quick action it targets
 * and the canonical snapshot the backend held before the step. Kept on
 * WorkspaceSession.pendingHistoryApply until the step has been saved.
 */
public final class ModelAssets {
    public final String backend;
    public final int kind;
    public final String quickAction;
    public final String before;

    public ModelAssets(String backend, int kind, String quickAction, String before) {
        WorkspaceSession.validateBackend(backend);
        WorkspaceSession.validateQuickAction(quickAction);
        this.backend = backend;
        this.kind = kind;
        this.quickAction = quickAction;
        this.before = WorkspaceSession.canonicalSnapshot(before);
    }
}
