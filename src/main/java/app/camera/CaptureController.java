package app.camera;

/** Drives still captures for the session; the session only holds it. */
public final class CaptureController {
}
