/* Stand-in: an ML-DSA signature check as the code names it, handing on to BouncyCastle's MLDSASigner. */
package mldsa;

import org.bouncycastle.crypto.signers.MLDSASigner;

public final class MlDsaVerifier {
    public final MLDSASigner signer = new MLDSASigner();

    public void init(MlDsaPublicKey key) {
        signer.init(false, key.key);
    }
}
