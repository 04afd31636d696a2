package app.camera;

/** The zoom state of a camera session; the session base only holds it. */
public final class ZoomState {
}
