/* Stand-in: a message digest as the code names it, handing on to a BouncyCastle Digest. */
package signing;

import org.bouncycastle.crypto.Digest;

public final class HashEngine {
    public final Digest digest;

    public HashEngine(Digest digest) {
        this.digest = digest;
    }

    public void update(byte value) {
        digest.update(value);
    }

    public void update(byte[] data, int offset, int length) {
        digest.update(data, offset, length);
    }

    public int digestSize() {
        return digest.getDigestSize();
    }

    public int finish(byte[] output, int offset) {
        return digest.doFinal(output, offset);
    }

    public void reset() {
        digest.reset();
    }
}
