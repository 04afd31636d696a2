package app.camera;

/** Audio side of the camera session (shutter and recording sounds); the session only holds it. */
public final class AudioController {
}
