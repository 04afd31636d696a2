/* Stand-in: byte helpers as the code names them, handing on to BouncyCastle's Bytes. */
package F0;

import org.bouncycastle.util.Bytes;

public final class c_2 {
    private c_2() {
    }

    /** z[i] ^= x[i] for i in 0..len. */
    public static void v(int len, byte[] x, byte[] z) {
        Bytes.xorTo(len, x, z);
    }
}
