/* Stand-in: SRP-6 helpers as the code names them, handing on to BouncyCastle's SRP6Util. */
package f3;

import java.math.BigInteger;

import d3.k_2;

import org.bouncycastle.crypto.agreement.srp.SRP6Util;

public final class a_2 {
    public static final BigInteger a = BigInteger.ZERO;

    private a_2() {
    }

    /** H(PAD(first) | PAD(second)) mod N, as SRP-6 computes u and k. */
    public static BigInteger a(k_2 digest, BigInteger n, BigInteger first, BigInteger second) {
        return SRP6Util.calculateU(digest, n, first, second);
    }
}
