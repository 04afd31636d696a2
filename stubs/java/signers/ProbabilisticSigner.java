/* Stand-in: an RSASSA-PSS signature as the code names it, handing on to BouncyCastle's PSSSigner. */
package signers;

import crypto.AccessoryInfo;
import keys.RsaKey;
import signing.HashEngine;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.signers.PSSSigner;

public final class ProbabilisticSigner {
    public final PSSSigner signer;

    public ProbabilisticSigner(AccessoryInfo engine, HashEngine contentDigest, HashEngine otherDigest,
            HashEngine mgfDigest, int saltLength) {
        this.signer = new PSSSigner((AsymmetricBlockCipher) engine.target, contentDigest.digest,
                mgfDigest.digest, saltLength);
    }

    public void init(RsaKey key) {
        signer.init(false, key.key);
    }
}
