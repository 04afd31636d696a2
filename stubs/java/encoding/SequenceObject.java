/* Stand-in: an ASN.1 SEQUENCE as the code names it (encoding.SequenceObject), holding BouncyCastle's ASN1Sequence. */
package encoding;

import org.bouncycastle.asn1.ASN1Sequence;

public final class SequenceObject extends Primitive {
    public SequenceObject(ASN1Sequence value) {
        super(value);
    }
}
