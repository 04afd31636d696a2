package app.camera;

/** A curve control point mapping an input value to an output value. */
public final class ControlPoint {
    public final double input;
    public final double output;


    /**
     * Both values pass through requireFinite before being stored. No range is enforced, so values
     * outside 0..1 are kept.
     */
    public ControlPoint(double normX, double normY) {
        ToneCurveResolver.requireFinite(normX, "control-point input");
        this.input = normX;
        ToneCurveResolver.requireFinite(normY, "control-point output");
        this.output = normY;
    }
}
