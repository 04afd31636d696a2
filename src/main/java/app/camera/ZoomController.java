package app.camera;

/** Zoom of the camera session; the session only holds it. */
public final class ZoomController {
}
