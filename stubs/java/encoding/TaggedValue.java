/* Stand-in: an ASN.1 OCTET STRING read out of a tag, as the code names it, handing on to BouncyCastle's ASN1OctetString. */
package encoding;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1TaggedObject;

public final class TaggedValue extends Primitive {
    /** Reads the value out of a tagged object, explicitly or implicitly tagged. */
    public static final Type type = new Type();

    public TaggedValue(ASN1OctetString value) {
        super(value);
    }

    public static final class Type {
        Type() {
        }

        public Primitive fromTagged(TaggedObject tagged, boolean explicit) {
            return new TaggedValue(ASN1OctetString.getInstance((ASN1TaggedObject) tagged.value, explicit));
        }
    }
}
