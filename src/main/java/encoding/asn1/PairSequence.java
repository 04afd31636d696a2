/*
 * Reads an integer and a descriptor from positions 0 and 1 of a parsed sequence and writes the
 * same two objects back in that order.
 */
package encoding.asn1;

import der.EncodableObject;
import der.EncodableVector;
import der.IntegerValue;
import der.Primitive;
import der.Sequence;
import der.SequenceValue;

import descriptor.Descriptor;

public final class PairSequence extends EncodableObject {
    public final IntegerValue ordinal;
    public final Descriptor body;

    /**
     * This constructor does not check the sequence's size, and it does not read any element after
     * index 1.
     */
    public PairSequence(Sequence sequence) {
        ordinal = IntegerValue.from(sequence.objectAt(0));
        body = Descriptor.from(sequence.objectAt(1));
    }



    @Override
    public final Primitive toPrimitive() {
        EncodableVector vector = new EncodableVector();
        vector.add(ordinal);
        vector.add(body);
        SequenceValue encoded = new SequenceValue(vector);
        encoded.bodyLength = -1;
        return encoded;
    }
}
