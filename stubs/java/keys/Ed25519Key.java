/* Stand-in: an Ed25519 public key as the code names it, holding BouncyCastle's Ed25519PublicKeyParameters. */
package keys;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;

public final class Ed25519Key extends AsymmetricKey {
    public Ed25519Key(Ed25519PublicKeyParameters key) {
        super(key);
    }
}
