package app.camera;

/** One key/value record of a numeric "$dictionary" map, as ToneCurveResolver reads it. */
public final class MapEntry {
    public final double key;
    public final double value;

    public MapEntry(double key, double value) {
        this.key = key;
        this.value = value;
    }
}
