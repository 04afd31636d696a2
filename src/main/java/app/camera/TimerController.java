package app.camera;

/** Self-timer of the shutter; the session only holds it. */
public final class TimerController {
}
