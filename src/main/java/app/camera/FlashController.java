package app.camera;

/** Flash of the camera session; the session only holds it. */
public final class FlashController {
}
