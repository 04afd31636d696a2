package app.camera;

/**
 * Exposure compensation from a vertical drag on the preview (CameraTouchListener).
 */
public final class ExposureMath {
    /** Vertical travel, in pixels at a control scale of 1, that moves exposure by one EV. */
    public static final float PIXELS_PER_EV = 60.0f;

    private ExposureMath() {
    }

    /**
     * Dragging up (negative dy) raises exposure from baseEv. The result stays within the
     * -3..+3 EV range of the exposure slider and is rounded to 0.1 EV as the slider stores it.
     * A non-finite drag or a scale that is not positive leaves baseEv unchanged.
     */
    public static float evForDrag(float baseEv, float dy, float scale) {
        if (!Float.isFinite(dy) || !Float.isFinite(scale) || scale <= 0.0f) {
            return baseEv;
        }
        float ev = baseEv - dy / (PIXELS_PER_EV * scale);
        ev = Math.max(-3.0f, Math.min(3.0f, ev));
        return Math.round(ev * 10.0f) / 10.0f;
    }
}
