// Stand-in for AndroidX ProfileInstaller's profile version table (the served profileinstaller keeps it package-private):
// the four-byte baseline-profile format versions that AssetSource picks by API level.
package app.camera.async;

public final class Anchor2 {
    /** Android 12 (API 31) and later. */
    public static final byte[] formatApi31 = {'0', '1', '5', 0};
    /** Android 9 to 11 (API 28 to 30). */
    public static final byte[] formatApi28 = {'0', '1', '0', 0};
    /** Android 8.1 (API 27). */
    public static final byte[] formatApi27 = {'0', '0', '9', 0};
    /** Android 8.0 (API 26). */
    public static final byte[] formatApi26 = {'0', '0', '5', 0};
    /** Android 7 (API 24 and 25). */
    public static final byte[] formatApi24 = {'0', '0', '1', 0};

    private Anchor2() {
    }
}
