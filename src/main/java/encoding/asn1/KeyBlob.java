/*
 * Holds two byte arrays read from a parsed three-element sequence whose first element must be the
 * integer 0, and writes them back in the same layout with version 0 first.
 */
package encoding.asn1;

import der.EncodableObject;
import der.EncodableVector;
import der.IntegerValue;
import der.OctetString;
import der.OctetStringValue;
import der.Primitive;
import der.Sequence;
import der.SequenceValue;

import util.Checks;

/**
 * Encodes: SEQUENCE { version INTEGER(0), OCTET STRING, OCTET STRING }
 */
public final class KeyBlob extends EncodableObject {
    public final byte[] first;
    public final byte[] second;

    public KeyBlob(Sequence sequence) {
        // Any version other than 0 is rejected before the octet strings are read, so neither field
        // is ever set from such input.
        if (!IntegerValue.from(sequence.objectAt(0)).hasValue(0))
            throw new IllegalArgumentException("unknown version of sequence");
        this.first = Checks.copy(OctetString.from(sequence.objectAt(1)).octets);
        this.second = Checks.copy(OctetString.from(sequence.objectAt(2)).octets);
    }

    /**
     * Builds a new sequence on every call from the current fields, always in the order version,
     * first, second.
     */
    @Override
    public final Primitive toPrimitive() {
        EncodableVector vector = new EncodableVector();
        vector.add(new IntegerValue(0L));
        vector.add(new OctetStringValue(first));
        vector.add(new OctetStringValue(second));
        SequenceValue encoded = new SequenceValue(vector);
        encoded.bodyLength = -1;
        return encoded;
    }
}
