package app.camera;

/**
 * The G-HALF top and bottom border. There is one, drawn from the composer's cleanup texture, so it
 * carries nothing of its own.
 */
public final class BottomPreset {
    public BottomPreset() {
    }
}
