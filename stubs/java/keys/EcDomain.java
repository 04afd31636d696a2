/* Stand-in: elliptic curve domain parameters as the code names them (BouncyCastle's ECDomainParameters). */
package keys;

import java.math.BigInteger;

import keyexchange.Curve;
import keyexchange.CurvePoint;

import org.bouncycastle.crypto.params.ECDomainParameters;

/**
 * Keeps the given curve pieces alongside an ECDomainParameters built from them, whose constructor
 * checks the base point.
 */
public final class EcDomain {
    public final Curve curve;
    public final CurvePoint basePoint;
    public final BigInteger order;
    public final BigInteger cofactor;
    public final ECDomainParameters parameters;

    public EcDomain(Curve curve, CurvePoint basePoint, BigInteger order, BigInteger cofactor, byte[] seed) {
        this.curve = curve;
        this.basePoint = basePoint;
        this.order = order;
        this.cofactor = cofactor;
        this.parameters = new ECDomainParameters(curve.curve, basePoint.point, order, cofactor, seed);
    }
}
