package app.camera;

/**
 * The video options stored for one video camera (UiContract.readSettings): resolution label,
 * frame rate, audio, stabilization level 0-3, log profile and the long-press type.
 */
public final class VideoSettings {
    public final String resolution;
    public final int fps;
    public final boolean audioEnabled;
    public final int stabilizationLevel;
    public final boolean logEnabled;
    public final int longPressType;

    public VideoSettings(String resolution, int fps, boolean audioEnabled, int stabilizationLevel,
            boolean logEnabled, int longPressType) {
        this.resolution = resolution;
        this.fps = fps;
        this.audioEnabled = audioEnabled;
        this.stabilizationLevel = stabilizationLevel;
        this.logEnabled = logEnabled;
        this.longPressType = longPressType;
    }
}
