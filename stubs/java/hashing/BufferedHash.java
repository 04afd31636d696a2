/*
 * Stand-in: a "digest" that keeps the written bytes as they are (BouncyCastle's NullDigest), for
 * signatures whose block already holds the DigestInfo to compare.
 */
package hashing;

import java.io.ByteArrayOutputStream;

public final class BufferedHash {
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public void update(byte value) {
        buffer.write(value);
    }

    public void update(byte[] data, int offset, int length) {
        buffer.write(data, offset, length);
    }

    public int finish(byte[] output, int offset) {
        byte[] bytes = buffer.toByteArray();
        System.arraycopy(bytes, 0, output, offset, bytes.length);
        reset();
        return bytes.length;
    }

    public void reset() {
        buffer.reset();
    }
}
