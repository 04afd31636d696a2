/* Stand-in: the check of a DSA modulus before a verifier takes the key. */
package transfer;

import java.math.BigInteger;

public final class ParamCheck {
    private ParamCheck() {
    }

    public static void check(BigInteger modulus) {
        if (modulus == null || modulus.signum() <= 0 || !modulus.testBit(0)) {
            throw new IllegalArgumentException("DSA modulus must be a positive odd integer");
        }
    }
}
