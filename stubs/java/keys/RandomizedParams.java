/* Stand-in: parameters paired with a source of randomness (BouncyCastle's ParametersWithRandom); verifiers take no key from it. */
package keys;

import java.security.SecureRandom;

import signing.CipherParams;

public final class RandomizedParams implements CipherParams {
    public final CipherParams parameters;
    public final SecureRandom random;

    public RandomizedParams(CipherParams parameters, SecureRandom random) {
        this.parameters = parameters;
        this.random = random;
    }
}
