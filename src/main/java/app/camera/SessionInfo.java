package app.camera;

/** Identifies a session that a WorkflowHolder is keyed by (its id). */
public final class SessionInfo {
    public final String id;

    public SessionInfo(String id) {
        this.id = id;
    }
}
