/* Stand-in: the buffered message of an Ed25519 verification, checked in one pass by BouncyCastle's Ed25519. */
package buffer;

import java.io.ByteArrayOutputStream;

import keys.Ed25519Key;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.math.ec.rfc8032.Ed25519;

/**
 * Buffers the written message bytes, then checks one Ed25519 signature over them; every return
 * empties the buffer for reuse.
 */
public final class SignatureBuffer extends ByteArrayOutputStream {
    public SignatureBuffer(int size) {
        super(size);
    }

    public synchronized boolean verifyWith(Ed25519Key key, byte[] signature) {
        if (signature == null || signature.length != Ed25519.SIGNATURE_SIZE) {
            reset();
            return false;
        }
        byte[] publicKey = ((Ed25519PublicKeyParameters) key.key).getEncoded();
        boolean verified = Ed25519.verify(signature, 0, publicKey, 0, buf, 0, count);
        reset();
        return verified;
    }
}
