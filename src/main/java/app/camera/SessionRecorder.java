package app.camera;

/** Records session events; the session only holds it. */
public final class SessionRecorder {
}
