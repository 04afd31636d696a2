package app.camera;

/** Told about a session's progress (WorkflowHolder's session form keeps it). */
public interface SessionListener {
    void onSessionChanged(SessionInfo session);
}
