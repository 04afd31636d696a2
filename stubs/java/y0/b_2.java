/*
 * Stand-in: a helper that the code names y0.b_2: a constant-time byte comparison (handing on to BouncyCastle's
 * Arrays).
 */
package y0;

import org.bouncycastle.util.Arrays;

public final class b_2 {
    private b_2() {
    }

    /** Whether expected[0..length) equals actual[offset..offset+length), in constant time. */
    public static boolean t(int length, int offset, byte[] expected, byte[] actual) {
        return Arrays.constantTimeAreEqual(length, expected, 0, actual, offset);
    }
}
