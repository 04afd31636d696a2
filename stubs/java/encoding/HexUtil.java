/* Stand-in: hexadecimal decoding as the code names it, handing on to BouncyCastle's Hex. */
package encoding;

import org.bouncycastle.util.encoders.Hex;

public final class HexUtil {
    private HexUtil() {
    }

    public static byte[] decode(String hex) {
        return Hex.decode(hex);
    }
}
