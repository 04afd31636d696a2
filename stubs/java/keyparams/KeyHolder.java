/* Stand-in: a key with domain parameters (DSA or EC) as the code names it. */
package keyparams;

import keys.AsymmetricKey;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

public abstract class KeyHolder extends AsymmetricKey {
    /** A keys.DsaDomain or keys.EcDomain. */
    public final Object params;

    protected KeyHolder(AsymmetricKeyParameter key, Object params) {
        super(key);
        this.params = params;
    }
}
