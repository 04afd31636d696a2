/* Stand-in: a DSA public key as the code names it, holding BouncyCastle's DSAPublicKeyParameters. */
package keys;

import keyparams.KeyHolder;

import org.bouncycastle.crypto.params.DSAPublicKeyParameters;

public final class DsaKey extends KeyHolder {
    public DsaKey(DSAPublicKeyParameters key) {
        super(key, new DsaDomain(key.getParameters()));
    }
}
