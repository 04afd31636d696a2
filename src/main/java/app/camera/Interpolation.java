package app.camera;

/** Linear blending for eased scroll animations. */
public final class Interpolation {
    private Interpolation() {
    }

    /** (end - start) × fraction + base: with base = start, fraction 0 gives start and 1 gives end. */
    public static float blend(float end, float start, float fraction, float base) {
        return (end - start) * fraction + base;
    }
}
