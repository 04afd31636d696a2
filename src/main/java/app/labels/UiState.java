package app.labels;

/**
 * The texts the camera picker puts on its option cells, read once from resources: the off and on
 * states, the lock state, the formats of a light-leak (name, amount), timestamp and mode caption,
 * and the value an option shows while off.
 */
public final class UiState {
    public final String noneLabel;
    public final String onLabel;
    public final String lockLabel;
    public final String lightLeakFormat;
    public final String timestampFormat;
    public final String modeFormat;
    public final String offValue;

    public UiState(String noneLabel, String onLabel, String lockLabel, String lightLeakFormat, String timestampFormat,
                   String modeFormat, String offValue) {
        this.noneLabel = noneLabel;
        this.onLabel = onLabel;
        this.lockLabel = lockLabel;
        this.lightLeakFormat = lightLeakFormat;
        this.timestampFormat = timestampFormat;
        this.modeFormat = modeFormat;
        this.offValue = offValue;
    }
}
