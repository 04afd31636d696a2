/* Stand-in: the parameters of a named elliptic curve as the code names them (BouncyCastle's X9ECParameters). */
package curves;

import java.math.BigInteger;

import keyexchange.Curve;
import keyexchange.CurvePoint;

import org.bouncycastle.asn1.x9.X9ECParameters;

/**
 * Copies a BouncyCastle X9ECParameters once, when built: the curve with its seed, the base point,
 * the order and the cofactor.
 */
public final class CurveParameters {
    public final CurveSpec curveSpec;
    public final BasePoint basePoint;
    public final BigInteger order;
    public final BigInteger cofactor;

    public CurveParameters(X9ECParameters parameters) {
        this.curveSpec = new CurveSpec(new Curve(parameters.getCurve()), parameters.getSeed());
        this.basePoint = new BasePoint(new CurvePoint(parameters.getG()));
        this.order = parameters.getN();
        this.cofactor = parameters.getH();
    }

    public static final class CurveSpec {
        public final Curve curve;
        public final byte[] seed;

        CurveSpec(Curve curve, byte[] seed) {
            this.curve = curve;
            this.seed = seed;
        }
    }

    public static final class BasePoint {
        private final CurvePoint point;

        BasePoint(CurvePoint point) {
            this.point = point;
        }

        public CurvePoint getPoint() {
            return point;
        }
    }
}
