package app.camera;

/**
 * Posted 800 ms after a tap-to-focus: ends the "focusing" hint drawn at the tapped point, unless a
 * newer tap (a higher focus token) or a moved hint has replaced it meanwhile.
 */
public final class FocusHintTimeout implements Runnable {
    public final CameraOverlayView overlay;
    public final int token;
    public final float x;
    public final float y;

    public FocusHintTimeout(CameraOverlayView overlay, int token, float x, float y) {
        this.overlay = overlay;
        this.token = token;
        this.x = x;
        this.y = y;
    }

    @Override
    public void run() {
        if (overlay.focusToken != token || overlay.exposureValue != x || overlay.accessoryValue != y) {
            return;
        }
        overlay.focusProgress = 1.0f;
        overlay.focusDone = true;
        if (overlay.aeAfLockState == 1) {
            overlay.aeAfLockState = 0;
        }
        overlay.invalidate();
    }
}
