package app.camera;

/** Tap-to-focus of the capture session; ready once the camera reports focus regions. */
public final class FocusController {
    public volatile boolean ready;
}
