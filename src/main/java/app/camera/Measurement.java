package app.camera;

public final class Measurement {
    public final String label;
    public final double value;
    /** An exposure sample (FilterPresetSelector.evaluate): ISO, exposure time (s), f-number, bias (EV). */
    public final double iso;
    public final double exposureTime;
    public final double aperture;
    public final double exposureBias;
    /** The camera is still converging (AE searching). */
    public final boolean adjusting;

    /**
     * The value comes first, then the label.
     */
    public Measurement(double value, String label) {
        super();
        this.label = label;
        this.value = value;
        this.iso = Double.NaN;
        this.exposureTime = Double.NaN;
        this.aperture = Double.NaN;
        this.exposureBias = Double.NaN;
        this.adjusting = false;
    }

    /** An exposure sample; it has no label or value of its own. */
    public Measurement(double iso, double exposureTime, double aperture, double exposureBias, boolean adjusting) {
        this.label = null;
        this.value = Double.NaN;
        this.iso = iso;
        this.exposureTime = exposureTime;
        this.aperture = aperture;
        this.exposureBias = exposureBias;
        this.adjusting = adjusting;
    }
}
