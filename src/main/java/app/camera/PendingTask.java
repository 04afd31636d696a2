package app.camera;

/** A task the session keeps pending (retry, active, queued); the session only holds it. */
public final class PendingTask {
}
