/*
 * Reads an integer, two int values and a descriptor from positions 0 to 3 of a parsed sequence,
 * and writes them back in the same order.
 */
package encoding.asn1;

import der.EncodableObject;
import der.EncodableVector;
import der.IntegerValue;
import der.Primitive;
import der.Sequence;
import der.SequenceValue;

import descriptor.Descriptor;

public final class QuadSequence extends EncodableObject {
    public final IntegerValue ordinal;
    /**
     * first and second are kept as plain ints, so toPrimitive wraps them in new IntegerValue
     * objects. ordinal is re-emitted as the same parsed object.
     */
    public final int first;
    public final int second;
    public final Descriptor body;

    public QuadSequence(Sequence sequence) {
        ordinal = IntegerValue.from(sequence.objectAt(0));
        first = IntegerValue.from(sequence.objectAt(1)).intValue();
        second = IntegerValue.from(sequence.objectAt(2)).intValue();
        body = Descriptor.from(sequence.objectAt(3));
    }




    @Override
    public final Primitive toPrimitive() {
        EncodableVector vector = new EncodableVector();
        vector.add(ordinal);
        vector.add(new IntegerValue(first));
        vector.add(new IntegerValue(second));
        vector.add(body);
        SequenceValue encoded = new SequenceValue(vector);
        encoded.bodyLength = -1;
        return encoded;
    }
}
