/*
 * Stand-in: the ASN.1 object base that the code names der.EncodableObject. It hands the encoding on
 * to BouncyCastle (org.bouncycastle.asn1), which does the real work.
 */
package der;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;

public abstract class EncodableObject implements ASN1Encodable {
    public abstract Primitive toPrimitive();

    @Override
    public final ASN1Primitive toASN1Primitive() {
        return toPrimitive().value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof EncodableObject
                && toASN1Primitive().equals(((EncodableObject) other).toASN1Primitive());
    }

    @Override
    public int hashCode() {
        return toASN1Primitive().hashCode();
    }
}
