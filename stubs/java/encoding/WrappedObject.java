/* Stand-in: an ASN.1 SEQUENCE read out of a tag, as the code names it, handing on to BouncyCastle's ASN1Sequence. */
package encoding;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

public final class WrappedObject extends Primitive {
    /** Reads the value out of a tagged object, explicitly or implicitly tagged. */
    public static final Type type = new Type();

    public WrappedObject(ASN1Sequence value) {
        super(value);
    }

    public static final class Type {
        Type() {
        }

        public Primitive fromTagged(TaggedObject tagged, boolean explicit) {
            return new WrappedObject(ASN1Sequence.getInstance((ASN1TaggedObject) tagged.value, explicit));
        }
    }
}
