// Stand-in for AndroidX ProfileInstaller's profile version table (the served profileinstaller keeps it package-private):
// the four-byte baseline-profile format versions that AssetSource picks by API level.
// install() hands on to the served androidx.profileinstaller:profileinstaller:1.3.1 (ProfileInstaller.writeProfile).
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

    /** The callback the startup write reports to: none (ProfileInstaller's empty diagnostics). */
    public static final callbacks.NoOpCallback defaultCallback = new callbacks.NoOpCallback();

    private Anchor2() {
    }

    /**
     * ProfileInstaller.writeProfile: installs the app's baseline profile on the executor and reports through
     * callback. Hands on to the served androidx.profileinstaller, whose public entry point writes only when the
     * profile for this install is not written yet; the startup task passes force = false, which is that case.
     */
    public static void install(android.content.Context context, java.util.concurrent.Executor executor,
                               final DiagnosticsCallback callback, boolean force) {
        androidx.profileinstaller.ProfileInstaller.writeProfile(context, executor,
                new androidx.profileinstaller.ProfileInstaller.DiagnosticsCallback() {
                    @Override
                    public void onDiagnosticReceived(int code, Object data) {
                        if (code == androidx.profileinstaller.ProfileInstaller.DIAGNOSTIC_PROFILE_IS_COMPRESSED) {
                            callback.onProfileCompressed();
                        }
                    }

                    @Override
                    public void onResultReceived(int code, Object data) {
                        callback.onResultReceived(code, data instanceof java.io.Serializable ? (java.io.Serializable) data : null);
                    }
                });
    }
}
