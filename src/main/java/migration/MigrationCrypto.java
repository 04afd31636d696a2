/*
 * Crypto helpers for migration frames: field checks, associated data binding stage, order and
 * chunk identity to the AES-GCM seal, per-chunk keys from HKDF-SHA256, and a SHA-256 fingerprint
 * for the TLS identity. Failures are reported as IOExceptions carrying one shared message prefix.
 */
package migration;

import static java.nio.charset.StandardCharsets.UTF_8;

import I1.q_2;
import I1.t_2;
import I1.v_2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.camera.ConstantLookups;

public abstract class MigrationCrypto {
    public static final byte[] framePrefix = "MMCAM-MIGRATION-V1|".getBytes(UTF_8);
    /**
     * Shared across the process; MigrationReader draws each frame's nonce from it.
     */
    public static final SecureRandom secureRandom = new SecureRandom();

    public static void validateFrame(int stage, Integer fileId, UUID chunkId, byte[] ciphertext) throws IOException {
        if(stage == 0 || ciphertext == null)
            throw invalidFrame("frame fields");
        // Stage 4 alone carries a chunk: it needs a chunkId and a non-negative fileId, and other
        // stages need both null. Stage 4 with fileId -1 fails on chunk identity, while stage 2
        // with fileId 3 and no chunkId passes this test and fails the next.
        boolean chunkStage = stage == 4;
        boolean hasChunkIdentity = chunkId != null && fileId != null && fileId >= 0;
        if(chunkStage != hasChunkIdentity)
            throw invalidFrame("chunk identity");
        if(!chunkStage && (chunkId != null || fileId != null))
            throw invalidFrame("non-chunk identity");
        // Summed in long so a huge length cannot overflow; ciphertext plus 28 bytes is held to the
        // same 67108864-byte cap MigrationReader puts on sealed payloads.
        long sealedCount = (long)ciphertext.length + 28L;
        if(sealedCount > 67108864L)
            throw invalidFrame("payload size");
    }

    public static byte[] buildAad(int stage, long order, UUID chunkId, Integer fileId) {
        // Both the sealing and the opening side must build byte-identical associated data, so the
        // uppercase UUID text, the "-" placeholders and the field order cannot change without
        // authentication failing; order 7 with no chunk or file ends in "|7|-|-".
        return (
                new String(framePrefix, UTF_8)
                        + ConstantLookups.getUploadStage(stage)
                        + "|"
                        + order
                        + "|"
                        + (chunkId == null ? "-" : chunkId.toString().toUpperCase(Locale.US))
                        + "|"
                        + (fileId == null ? "-" : fileId.toString())).getBytes(UTF_8);
    }

    public static byte[] aesGcm(int mode, byte[] key, byte[] nonce, byte[] aad, byte[] input) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // On decryption a tag or AAD mismatch raises a GeneralSecurityException, which
            // surfaces as the IOException below.
            cipher.init(
                    mode,
                    new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, nonce));
            cipher.updateAAD(aad);
            return cipher.doFinal(input);
        } catch(GeneralSecurityException exception) {
            throw invalidFrameError("AES-GCM", exception);
        }
    }

    // HKDF-SHA256: extract with the salt, then expand one block with the info string.
    public static byte[] deriveAesKey(byte[] sharedSecret, UUID salt, UUID chunkId) throws IOException {
        if(sharedSecret.length != 32 || salt == null || chunkId == null)
            throw invalidFrame("migration key inputs");
        // The salt is the 36-character uppercase UUID text as UTF-8, not its 16 raw bytes; the
        // info string holds the chunk id, so each chunk gets its own key.
        byte[] saltBytes = salt.toString()
                .toUpperCase(Locale.US)
                .getBytes(UTF_8);
        byte[] info = (
                "MMCAM-AES-GCM-V1|"
                        + chunkId.toString().toUpperCase(Locale.US)).getBytes(UTF_8);
        byte[] pseudoRandomKey = hmacSha256(saltBytes, sharedSecret);
        byte[] input = Arrays.copyOf(info, info.length + 1);
        // The trailing byte 1 is the HKDF block counter; one HMAC-SHA256 block gives the 32-byte
        // key returned.
        input[input.length - 1] = 1;
        return hmacSha256(pseudoRandomKey, input);
    }

    public static byte[] hmacSha256(byte[] key, byte[] input) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(input);
        } catch(GeneralSecurityException exception) {
            throw invalidFrameError("HKDF-SHA256", exception);
        }
    }

    public static IOException invalidFrame(String reason) {
        return new IOException("Invalid MM Cam migration frame: ".concat(reason));
    }

    public static IOException invalidFrameError(String reason, Exception cause) {
        return new IOException("Invalid MM Cam migration frame: ".concat(reason), cause);
    }

    public static int readIntField(t_2 object, String name) throws IOException {
        long value = readLongField(object, name);
        // Reading as long first catches out-of-range values: 2147483648 is rejected instead of
        // wrapping negative.
        if(value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
            throw invalidFrame(name);
        return (int)value;
    }

    public static long readLongField(t_2 object, String name) throws IOException {
        q_2 value = object.q(name);
        try {
            // This IOException is not a RuntimeException and passes the catch unchanged; only
            // runtime failures such as longValueExact rejecting the number get wrapped.
            if(value == null || !(value instanceof v_2) || !(value.i().a instanceof Number))
                throw invalidFrame(name);
            return value.b().longValueExact();
        } catch(RuntimeException exception) {
            throw invalidFrameError(name, exception);
        }
    }

    public static byte[] tlsIdentityInfo(UUID sessionId, UUID certificateChunkId) throws IOException {
        if(sessionId == null || certificateChunkId == null)
            throw invalidFrame("TLS identity inputs");
        return (
                "MMCAM-TLS13-PSK-V1|"
                        + sessionId.toString().toUpperCase(Locale.US)
                        + "|"
                        + certificateChunkId.toString()
                        .toUpperCase(Locale.US)).getBytes(UTF_8);
    }

    public static String tlsIdentityFingerprint(UUID sessionId, UUID certificateChunkId) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(tlsIdentityInfo(sessionId, certificateChunkId));
            StringBuilder fingerprint = new StringBuilder(64);
            byte[] header = hash;
            int footerSize = header.length;
            for(int i = 0; i < footerSize; i++)
                fingerprint.append(String.format("%02x", header[i] & 255));
            return fingerprint.toString();
        } catch(GeneralSecurityException exception) {
            throw invalidFrameError("SHA-256", exception);
        }
    }
}
