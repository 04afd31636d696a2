/*
 * Immutable snapshot of a camera job that it can turn into an I1.t_2 record. The constructor
 * passes the request and context through copy helpers and puts an empty record in place of a null
 * context. toJson copies them through the same helper again as it writes them.
 */
package app.camera;

import app.camera.core.WorkflowHolder;

public final class CameraJobState {
    public final String cameraIdentifier;
    public final String descriptorId;
    public final String workflowKind;
    public final String state;
    public final long revision;
    /**
     * Null when no request was frozen, in which case toJson leaves out the frozenRequest key.
     */
    public final I1.t_2 frozenRequest;
    public final I1.t_2 context;
    public final String lastError;

    public CameraJobState(String cameraIdentifier, String descriptorId, String workflowKind,
                          String state, long revision, I1.t_2 frozenRequest,
                          I1.t_2 context, String lastError) {
        this.cameraIdentifier = cameraIdentifier;
        this.descriptorId = descriptorId;
        this.workflowKind = workflowKind;
        this.state = state;
        this.revision = revision;
        this.frozenRequest = WorkflowHolder.copyOrNull(frozenRequest);
        // Because a null context becomes an empty record, toJson always writes a context entry.
        this.context = context == null ? new I1.t_2()
                : context.copy();
        this.lastError = lastError;
    }

    public final I1.t_2 toJson() {
        I1.t_2 root = new I1.t_2();
        // Fixed format marker, written before every other field.
        root.putNumber("snapshotVersion", 1);
        root.putString("cameraIdentifier", cameraIdentifier);
        root.putString("descriptorId", descriptorId);
        root.putString("workflowKind", workflowKind);
        root.putString("state", state);
        root.putNumber("revision", revision);
        if (frozenRequest != null) {
            root.putRecord(WorkflowHolder.copyOrNull(frozenRequest), "frozenRequest");
        }
        root.putRecord(WorkflowHolder.copyOrNull(context), "context");
        if (lastError != null) {
            root.putString("lastError", lastError);
        }
        return root;
    }
}
