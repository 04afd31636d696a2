package app.camera;

/** A recording the session is about to start; the session base only holds it. */
public final class PendingRecording {
}
