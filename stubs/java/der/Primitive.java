/*
 * Stand-in: an encoded ASN.1 value as the code names it (der.Primitive), holding BouncyCastle's
 * ASN1Primitive.
 */
package der;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;

public class Primitive extends EncodableObject {
    public final ASN1Primitive value;

    public Primitive(ASN1Primitive value) {
        this.value = value;
    }

    static ASN1Primitive primitiveOf(Object object) {
        if (object instanceof ASN1Encodable) {
            return ((ASN1Encodable) object).toASN1Primitive();
        }
        throw new IllegalArgumentException("not an ASN.1 object: " + object);
    }

    /** The DER encoding. */
    public byte[] encoded() throws java.io.IOException {
        return value.getEncoded(org.bouncycastle.asn1.ASN1Encoding.DER);
    }

    @Override
    public final Primitive toPrimitive() {
        return this;
    }
}
