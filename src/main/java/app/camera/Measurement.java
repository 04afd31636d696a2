package app.camera;

public final class Measurement {
    public final String label;
    public final double value;

    /**
     * The value comes first, then the label.
     */
    public Measurement(double value, String label) {
        super();
        this.label = label;
        this.value = value;
    }
}
