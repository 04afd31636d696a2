/* Stand-in: the byte-array helpers that the code names util.Checks, handing on to BouncyCastle's Arrays. */
package util;

import org.bouncycastle.util.Arrays;

public final class Checks {
    private Checks() {
    }

    public static byte[] copy(byte[] data) {
        return Arrays.clone(data);
    }

    public static byte[] copyRange(byte[] data, int from, int to) {
        return Arrays.copyOfRange(data, from, to);
    }

    public static byte[] concat(byte[] first, byte[] second) {
        return Arrays.concatenate(first, second);
    }
}
