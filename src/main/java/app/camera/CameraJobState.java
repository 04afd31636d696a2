package app.camera;

/**
 * Snapshot of one camera job. The context field is never null, because a null argument becomes an
 * empty record.
 */
public final class CameraJobState {
    public final String cameraIdentifier;
    public final String descriptorId;
    public final String workflowKind;
    public final String state;
    public final long revision;
    public final AnalyticsLog.DiagnosticsRecord frozenRequest;
    public final AnalyticsLog.DiagnosticsRecord context;
    public final String lastError;

    public CameraJobState(String cameraIdentifier, String descriptorId, String workflowKind,
                          String state, long revision, AnalyticsLog.DiagnosticsRecord frozenRequest,
                          AnalyticsLog.DiagnosticsRecord context, String lastError) {
        this.cameraIdentifier = cameraIdentifier;
        this.descriptorId = descriptorId;
        this.workflowKind = workflowKind;
        this.state = state;
        this.revision = revision;
        this.frozenRequest = ActionHandlers.ActionHandlerSet.copyOrNull(frozenRequest);
        // A null context becomes an empty record, so toJson always writes a "context" entry.
        this.context = context == null ? new AnalyticsLog.DiagnosticsRecord()
                : context.copy();
        this.lastError = lastError;
    }

    public final AnalyticsLog.DiagnosticsRecord toJson() {
        AnalyticsLog.DiagnosticsRecord root = new AnalyticsLog.DiagnosticsRecord();
        // Written first as a format marker. This class always writes 1.
        root.putNumber("snapshotVersion", 1);
        root.putString("cameraIdentifier", cameraIdentifier);
        root.putString("descriptorId", descriptorId);
        root.putString("workflowKind", workflowKind);
        root.putString("state", state);
        root.putNumber("revision", revision);
        // frozenRequest and lastError are left out entirely when null instead of being written as
        // null values.
        if (frozenRequest != null) {
            root.putRecord(ActionHandlers.ActionHandlerSet.copyOrNull(frozenRequest), "frozenRequest");
        }
        root.putRecord(ActionHandlers.ActionHandlerSet.copyOrNull(context), "context");
        if (lastError != null) {
            root.putString("lastError", lastError);
        }
        return root;
    }
}
