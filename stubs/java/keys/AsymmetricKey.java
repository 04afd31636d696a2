/* Stand-in: an asymmetric key as the code names it, holding BouncyCastle's AsymmetricKeyParameter. */
package keys;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

import signing.CipherParams;

public abstract class AsymmetricKey implements CipherParams {
    public final AsymmetricKeyParameter key;
    public final boolean isPrivate;

    protected AsymmetricKey(AsymmetricKeyParameter key) {
        this.key = key;
        this.isPrivate = key.isPrivate();
    }
}
