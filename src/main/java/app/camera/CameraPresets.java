package app.camera;

/** The built-in capture presets; the first is the default profile. */
public final class CameraPresets {
    // "original" is the preset the library records when a capture names none.
    public static final CameraPreset[] presets = {
            new CameraPreset("original", "Original", "mm_camera_mclassic", null),
    };

    private CameraPresets() {
    }
}
