package app.util;

/** Small arithmetic helpers of the renderers. */
public final class Arithmetic {
    private Arithmetic() {}

    /** a * b * c + d, as the curved-text baseline offset: height * n * n plus the line's offset. */
    public static float multiplyAdd(float a, float b, float c, float d) {
        return a * b * c + d;
    }
}
