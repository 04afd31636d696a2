package app.camera;

/** Tracks the camera session's lifetime; the session base only holds it. */
public final class SessionTracker {
}
