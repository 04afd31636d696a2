/* Stand-in: an ASN.1 SEQUENCE as the code names it, handing on to BouncyCastle's ASN1Sequence. */
package der;

import org.bouncycastle.asn1.ASN1Sequence;

public class Sequence extends Primitive {
    Sequence(ASN1Sequence value) {
        super(value);
    }

    public static Sequence from(Object object) {
        if (object instanceof Sequence) {
            return (Sequence) object;
        }
        return new Sequence(ASN1Sequence.getInstance(primitiveOf(object)));
    }

    public EncodableObject objectAt(int index) {
        return new Primitive(((ASN1Sequence) value).getObjectAt(index).toASN1Primitive());
    }
}
