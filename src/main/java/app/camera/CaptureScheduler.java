package app.camera;

/** Schedules the session's still captures; the session base only holds it. */
public final class CaptureScheduler {
}
