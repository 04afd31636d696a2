package app.camera;

/** Keeps sessions by id (WorkflowHolder's catalog session form keeps it). */
public interface SessionStore {
    SessionInfo find(String id);
}
