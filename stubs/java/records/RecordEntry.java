/*
 * Stand-in: one responder identifier of a certificate status request as the code names it: by name
 * (a StructureInfo), by key hash (a TaggedValue) or as a plain sequence. toASN1 gives its encoding's
 * value, handing on to BouncyCastle.
 */
package records;

import encoding.SequenceObject;
import encoding.TaggedValue;
import structure.StructureInfo;

import org.bouncycastle.asn1.ASN1Primitive;

public final class RecordEntry {
    public final Object value;

    public RecordEntry(SequenceObject value) {
        this.value = value;
    }

    public RecordEntry(StructureInfo value) {
        this.value = value;
    }

    public RecordEntry(TaggedValue value) {
        this.value = value;
    }

    public ASN1Primitive toASN1() {
        if (value instanceof StructureInfo) {
            return ((StructureInfo) value).name.toASN1Primitive();
        }
        return ((encoding.Primitive) value).value;
    }
}
