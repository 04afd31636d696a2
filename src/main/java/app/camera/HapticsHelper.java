package app.camera;

/** Haptic feedback of the camera controls; the session only holds it. */
public final class HapticsHelper {
}
