/* Stand-in: an RSA PKCS #1 v1.5 signature over a DigestInfo as the code names it, handing on to BouncyCastle's RSADigestSigner. */
package signers;

import der.ObjectIdentifier;
import keys.RsaKey;
import signing.HashEngine;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.crypto.signers.RSADigestSigner;

public final class DigestInfoSigner {
    public final RSADigestSigner signer;

    public DigestInfoSigner(HashEngine digest, ObjectIdentifier digestOid) {
        this.signer = new RSADigestSigner(digest.digest, new ASN1ObjectIdentifier(digestOid.toString()));
    }

    public void init(RsaKey key) {
        signer.init(false, key.key);
    }
}
