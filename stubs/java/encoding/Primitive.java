/* Stand-in: a parsed ASN.1 value as the code names it (encoding.Primitive), holding BouncyCastle's ASN1Primitive. */
package encoding;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

public class Primitive {
    public final ASN1Primitive value;

    public Primitive(ASN1Primitive value) {
        this.value = value;
    }

    /** The value as the most specific of the code's types: a sequence, a tagged object or plain. */
    public static Primitive of(ASN1Primitive value) {
        if (value instanceof ASN1Sequence) {
            return new SequenceObject((ASN1Sequence) value);
        }
        if (value instanceof ASN1TaggedObject) {
            return new TaggedObject((ASN1TaggedObject) value);
        }
        return new Primitive(value);
    }
}
