/* Stand-in: an ASN.1 OCTET STRING as the code names it, handing on to BouncyCastle's ASN1OctetString. */
package der;

import org.bouncycastle.asn1.ASN1OctetString;

public class OctetString extends Primitive {
    public final byte[] octets;

    OctetString(ASN1OctetString value) {
        super(value);
        this.octets = value.getOctets();
    }

    public static OctetString from(Object object) {
        if (object instanceof OctetString) {
            return (OctetString) object;
        }
        return new OctetString(ASN1OctetString.getInstance(primitiveOf(object)));
    }
}
