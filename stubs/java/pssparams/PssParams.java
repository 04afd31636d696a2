/*
 * Stand-in: the DER encodings of RSASSA-PSS parameters for SHA-256, SHA-384 and SHA-512 (MGF1 with
 * the same hash, salt the hash's size), made by BouncyCastle. The Alt forms give the hash
 * identifiers without parameters; the others with an explicit NULL.
 */
package pssparams;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSASSAPSSparams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public final class PssParams {
    public static final byte[] sha256Encoded = encode(NISTObjectIdentifiers.id_sha256, 32, true);
    public static final byte[] sha256EncodedAlt = encode(NISTObjectIdentifiers.id_sha256, 32, false);
    public static final byte[] sha384Encoded = encode(NISTObjectIdentifiers.id_sha384, 48, true);
    public static final byte[] sha384EncodedAlt = encode(NISTObjectIdentifiers.id_sha384, 48, false);
    public static final byte[] sha512Encoded = encode(NISTObjectIdentifiers.id_sha512, 64, true);
    public static final byte[] sha512EncodedAlt = encode(NISTObjectIdentifiers.id_sha512, 64, false);

    private PssParams() {
    }

    private static byte[] encode(ASN1ObjectIdentifier hash, int saltLength, boolean explicitNull) {
        AlgorithmIdentifier hashId = explicitNull
                ? new AlgorithmIdentifier(hash, DERNull.INSTANCE) : new AlgorithmIdentifier(hash);
        AlgorithmIdentifier mgf = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_mgf1, hashId);
        try {
            return new RSASSAPSSparams(hashId, mgf, new ASN1Integer(saltLength),
                    RSASSAPSSparams.DEFAULT_TRAILER_FIELD).getEncoded(ASN1Encoding.DER);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
