/* Stand-in: an ASN.1 OBJECT IDENTIFIER as the code names it, handing on to BouncyCastle's ASN1ObjectIdentifier. */
package der;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public final class ObjectIdentifier extends Primitive {
    public ObjectIdentifier(String identifier) {
        super(new ASN1ObjectIdentifier(identifier));
    }

    private ObjectIdentifier(ASN1ObjectIdentifier value) {
        super(value);
    }

    public ObjectIdentifier branch(String arc) {
        return new ObjectIdentifier(((ASN1ObjectIdentifier) value).branch(arc));
    }

    public boolean matches(ObjectIdentifier other) {
        return value.equals(other.value);
    }

    @Override
    public String toString() {
        return ((ASN1ObjectIdentifier) value).getId();
    }
}
