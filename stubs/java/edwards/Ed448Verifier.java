/* Stand-in: an Ed448 signature check as the code names it, handing on to BouncyCastle's Ed448Signer. */
package edwards;

import keys.Ed448Key;

import org.bouncycastle.crypto.signers.Ed448Signer;

public final class Ed448Verifier {
    public final Ed448Signer signer;

    public Ed448Verifier(byte[] context) {
        this.signer = new Ed448Signer(context);
    }

    public void init(Ed448Key key) {
        signer.init(false, key.key);
    }
}
