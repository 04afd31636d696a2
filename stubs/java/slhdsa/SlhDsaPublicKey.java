/* Stand-in: an SLH-DSA public key as the code names it, holding BouncyCastle's SLHDSAPublicKeyParameters. */
package slhdsa;

import keys.AsymmetricKey;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

public final class SlhDsaPublicKey extends AsymmetricKey {
    public SlhDsaPublicKey(AsymmetricKeyParameter key) {
        super(key);
    }
}
