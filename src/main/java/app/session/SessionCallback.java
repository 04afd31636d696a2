package app.session;

/** Called when a session ends (WorkflowHolder's session form keeps it). */
public interface SessionCallback {
    void onSessionFinished(String sessionId, boolean ok);
}
