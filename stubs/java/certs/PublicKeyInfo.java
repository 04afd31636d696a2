/* Stand-in: a certificate's subject public key info as the code names it, handing on to BouncyCastle's SubjectPublicKeyInfo. */
package certs;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public final class PublicKeyInfo {
    public final SubjectPublicKeyInfo info;
    public final AlgorithmId algorithm;

    public PublicKeyInfo(SubjectPublicKeyInfo info) {
        this.info = info;
        this.algorithm = new AlgorithmId(info.getAlgorithm());
    }

    public byte[] encoded() throws IOException {
        return info.getEncoded(ASN1Encoding.DER);
    }
}
