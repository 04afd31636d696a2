package curve.registry;

/**
 * Entry of CurveRegistry.paramsByOid: names which built-in curve's parameters stand under an OID
 * (0 is FRP256v1, the only one registered).
 */
public final class ParametersHolder {
    public final int curveIndex;

    public ParametersHolder(int curveIndex) {
        this.curveIndex = curveIndex;
    }
}
