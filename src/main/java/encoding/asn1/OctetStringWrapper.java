package encoding.asn1;

import der.EncodableObject;
import der.EncodableVector;
import der.OctetStringValue;
import der.Primitive;
import der.SequenceValue;

/**
 * Encodes the stored bytes as a sequence holding a single octet string.
 */
public final class OctetStringWrapper extends EncodableObject {
    /**
     * Public and mutable; toPrimitive reads it at call time, so set it before encoding.
     */
    public byte[] octets;

    @Override
    public final Primitive toPrimitive() {
        EncodableVector vector = new EncodableVector();
        vector.add(new OctetStringValue(octets));
        SequenceValue encoded = new SequenceValue(vector);
        encoded.bodyLength = -1;
        return encoded;
    }
}
