/* Stand-in: an Ed448 public key as the code names it, holding BouncyCastle's Ed448PublicKeyParameters. */
package keys;

import org.bouncycastle.crypto.params.Ed448PublicKeyParameters;

public final class Ed448Key extends AsymmetricKey {
    public Ed448Key(Ed448PublicKeyParameters key) {
        super(key);
    }
}
