/* Stand-in: an ASN.1 tagged value as the code names it (encoding.TaggedObject), holding BouncyCastle's ASN1TaggedObject. */
package encoding;

import org.bouncycastle.asn1.ASN1TaggedObject;

public final class TaggedObject extends Primitive {
    public final int tagNo;

    public TaggedObject(ASN1TaggedObject value) {
        super(value);
        this.tagNo = value.getTagNo();
    }
}
