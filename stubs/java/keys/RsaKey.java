/* Stand-in: an RSA key as the code names it, holding BouncyCastle's RSAKeyParameters. */
package keys;

import org.bouncycastle.crypto.params.RSAKeyParameters;

public final class RsaKey extends AsymmetricKey {
    public RsaKey(RSAKeyParameters key) {
        super(key);
    }
}
