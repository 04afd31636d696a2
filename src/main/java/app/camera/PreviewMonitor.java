package app.camera;

/** Watches the session's preview frames; the session base only holds it. */
public final class PreviewMonitor {
}
