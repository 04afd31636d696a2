/* Stand-in: the element list of a SEQUENCE as the code names it, handing on to BouncyCastle's ASN1EncodableVector. */
package der;

import org.bouncycastle.asn1.ASN1EncodableVector;

public final class EncodableVector {
    final ASN1EncodableVector elements = new ASN1EncodableVector();

    public void add(EncodableObject element) {
        elements.add(element);
    }
}
