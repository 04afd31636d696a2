/*
 * Stand-in: an algorithm identifier (its OID and optional parameters) as the code names it,
 * handing on to BouncyCastle's AlgorithmIdentifier.
 */
package certs;

import asn.ShowErrorAction;
import der.EncodableObject;
import der.ObjectIdentifier;
import der.Primitive;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public final class AlgorithmId {
    public final ObjectIdentifier algorithm;
    /** Null when absent; ShowErrorAction for an explicit ASN.1 NULL. */
    public final EncodableObject parameters;

    public AlgorithmId(AlgorithmIdentifier identifier) {
        this.algorithm = new ObjectIdentifier(identifier.getAlgorithm().getId());
        ASN1Encodable encoded = identifier.getParameters();
        if (encoded == null) {
            this.parameters = null;
        } else if (encoded.toASN1Primitive() instanceof DERNull) {
            this.parameters = ShowErrorAction.INSTANCE;
        } else {
            this.parameters = new Primitive(encoded.toASN1Primitive());
        }
    }
}
