/* Stand-in: an elliptic curve as the code names it, handing on to BouncyCastle's ECCurve. */
package keyexchange;

import org.bouncycastle.math.ec.ECCurve;

public final class Curve {
    public final ECCurve curve;

    public Curve(ECCurve curve) {
        this.curve = curve;
    }

    public int fieldSize() {
        return curve.getFieldSize();
    }
}
