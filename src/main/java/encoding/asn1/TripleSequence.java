/*
 * Reads an integer, an int count and a descriptor from positions 0 to 2 of a parsed sequence, and
 * writes them back in that order.
 */
package encoding.asn1;

import der.EncodableObject;
import der.EncodableVector;
import der.IntegerValue;
import der.Primitive;
import der.Sequence;
import der.SequenceValue;

import descriptor.Descriptor;

public final class TripleSequence extends EncodableObject {
    public final IntegerValue ordinal;
    /**
     * count is stored through intValue, so toPrimitive re-encodes it from that int rather than
     * from the parsed integer object.
     */
    public final int count;
    public final Descriptor body;

    public TripleSequence(Sequence sequence) {
        ordinal = IntegerValue.from(sequence.objectAt(0));
        count = IntegerValue.from(sequence.objectAt(1)).intValue();
        body = Descriptor.from(sequence.objectAt(2));
    }



    @Override
    public final Primitive toPrimitive() {
        EncodableVector vector = new EncodableVector();
        vector.add(ordinal);
        vector.add(new IntegerValue(count));
        vector.add(body);
        SequenceValue encoded = new SequenceValue(vector);
        encoded.bodyLength = -1;
        return encoded;
    }
}
