/* Stand-in: an ML-DSA public key as the code names it, holding BouncyCastle's MLDSAPublicKeyParameters. */
package mldsa;

import keys.AsymmetricKey;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

public final class MlDsaPublicKey extends AsymmetricKey {
    public MlDsaPublicKey(AsymmetricKeyParameter key) {
        super(key);
    }
}
