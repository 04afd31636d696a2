/*
 * Hashes a text recipe made of a curve label, image size, a fixed 1024 line and a pixel hash with
 * SHA-256, returning lowercase hex. It also picks between a supplied hex digest and raw digest
 * bytes, rejecting malformed input with IOException.
 */
package app.camera;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class HistogramDigest {
    public static String computeRecipeDigest(int curveOption, int width, int height, String pixelHash) {
        String gammaLabel;
        // Only options 1 and 2 are accepted; any other value reaches throw null and raises a
        // NullPointerException.
        switch (curveOption) {
            case 1:
                gammaLabel = "SCENE_LINEAR_FROM_SRGB";
                break;
            case 2:
                gammaLabel = "DISPLAY_ENCODED";
                break;
            default:
                throw null;
        }
        // For option 2, size 640x480 and hash "ab", the material is five lines: the version tag,
        // DISPLAY_ENCODED, 640x480, 1024 and ab.
        String material = "recipe132-bitmap-histogram-v2\n" + gammaLabel + "\n" + width + "x" + height + "\n1024\n" + pixelHash;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(material.getBytes(StandardCharsets.UTF_8));
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException failure) {
            // The IOException is rethrown unchecked through sneakyThrow. The leading throw only
            // satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(new IOException("SHA-256 is unavailable", failure));
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            // Masking with 255 turns a signed byte into 0 to 255, so -1 becomes "ff" rather than a
            // sign-extended value.
            builder.append(String.format("%02x", bytes[i] & 255));
        }
        return builder.toString();
    }

    public static String validateDigest(String preferredDigest, byte[] fallbackDigest) throws IOException {
        // A non-null preferred digest wins and must be exactly 64 lowercase hex characters; a bad
        // one fails even if fallback bytes are present.
        if (preferredDigest != null) {
            if (preferredDigest.matches("[0-9a-f]{64}")) {
                return preferredDigest;
            }
            throw new IOException("Typed Reference verified histogram pixel digest is invalid");
        }
        // The fallback must be exactly 32 bytes, which toHex turns into 64 hex characters.
        if (fallbackDigest == null || fallbackDigest.length != 32) {
            throw new IOException("Typed Reference calculated histogram pixel digest is invalid");
        }
        return toHex(fallbackDigest);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
