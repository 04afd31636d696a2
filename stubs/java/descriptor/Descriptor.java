/*
 * Stand-in: the algorithm descriptor (SEQUENCE { algorithm OID, parameters }) that the code names
 * descriptor.Descriptor, handing on to BouncyCastle's AlgorithmIdentifier.
 */
package descriptor;

import der.EncodableObject;
import der.Primitive;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public final class Descriptor extends EncodableObject {
    public final AlgorithmIdentifier identifier;

    private Descriptor(AlgorithmIdentifier identifier) {
        this.identifier = identifier;
    }

    public static Descriptor from(Object object) {
        if (object instanceof Descriptor) {
            return (Descriptor) object;
        }
        Object value = object instanceof EncodableObject ? ((EncodableObject) object).toASN1Primitive() : object;
        return new Descriptor(AlgorithmIdentifier.getInstance(value));
    }

    @Override
    public Primitive toPrimitive() {
        return new Primitive(identifier.toASN1Primitive());
    }
}
