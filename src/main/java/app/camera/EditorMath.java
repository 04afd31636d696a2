package app.camera;

/** Small arithmetic and string helpers of the photo editor view. */
public final class EditorMath {
    private EditorMath() {
    }

    /** Maps value from a space starting at origin into view pixels: (value - origin) * scale + offset. */
    public static float project(float value, float origin, float scale, float offset) {
        return (value - origin) * scale + offset;
    }

    public static String concat(String first, String second) {
        return first + second;
    }
}
