/*
 * Stand-in: a DER-encoded SEQUENCE as the code names it, handing on to BouncyCastle's DERSequence.
 * bodyLength is the cached body length that the code resets to -1 (not yet computed); BouncyCastle
 * computes its own, so it is only kept.
 */
package der;

import org.bouncycastle.asn1.DERSequence;

public final class SequenceValue extends Sequence {
    public int bodyLength = -1;

    public SequenceValue(EncodableVector vector) {
        super(new DERSequence(vector.elements));
    }
}
