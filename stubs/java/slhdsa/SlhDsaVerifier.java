/* Stand-in: an SLH-DSA signature check as the code names it, handing on to BouncyCastle's SLHDSASigner. */
package slhdsa;

import org.bouncycastle.crypto.signers.SLHDSASigner;

public final class SlhDsaVerifier {
    public final SLHDSASigner signer = new SLHDSASigner();

    public void setKey(SlhDsaPublicKey key) {
        signer.init(false, key.key);
    }
}
