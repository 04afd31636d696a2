/* Stand-in: a DER-encoded OCTET STRING as the code names it, handing on to BouncyCastle's DEROctetString. */
package der;

import org.bouncycastle.asn1.DEROctetString;

public final class OctetStringValue extends OctetString {
    public OctetStringValue(byte[] octets) {
        super(new DEROctetString(octets));
    }
}
