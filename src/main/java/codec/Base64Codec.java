package codec;

import java.util.Base64;

/**
 * Standard Base64 (RFC 4648, with padding) for the migration pairing code and its one-time key.
 * Malformed input fails with IllegalArgumentException.
 */
public final class Base64Codec {
    private Base64Codec() {
    }

    public static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }
}
