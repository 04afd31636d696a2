/* Stand-in: a point on an elliptic curve as the code names it, handing on to BouncyCastle's ECPoint. */
package keyexchange;

import org.bouncycastle.math.ec.ECPoint;

public final class CurvePoint {
    public final ECPoint point;

    public CurvePoint(ECPoint point) {
        this.point = point;
    }
}
