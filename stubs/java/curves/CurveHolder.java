/* Stand-in: a named curve whose parameters are built when first asked for (BouncyCastle's X9ECParametersHolder). */
package curves;

import org.bouncycastle.asn1.x9.X9ECParametersHolder;

public final class CurveHolder {
    private final X9ECParametersHolder holder;
    private CurveParameters parameters;

    public CurveHolder(X9ECParametersHolder holder) {
        this.holder = holder;
    }

    public synchronized CurveParameters parameters() {
        if (parameters == null && holder != null && holder.getParameters() != null) {
            parameters = new CurveParameters(holder.getParameters());
        }
        return parameters;
    }
}
