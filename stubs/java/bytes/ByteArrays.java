/* Stand-in: byte-array helpers as the code names them, handing on to BouncyCastle's Arrays. */
package bytes;

import org.bouncycastle.util.Arrays;

public final class ByteArrays {
    private ByteArrays() {
    }

    public static byte[] copy(byte[] data) {
        return Arrays.clone(data);
    }

    public static boolean constantTimeEquals(byte[] first, byte[] second) {
        return Arrays.constantTimeAreEqual(first, second);
    }
}
