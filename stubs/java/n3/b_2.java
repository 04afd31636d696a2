/*
 * Stand-in: an AEAD cipher of the TLS record layer as the code names it (BouncyCastle's
 * TlsAEADCipherImpl over AES-GCM): b is its key, nonce and tag size in bytes.
 */
package n3;

import java.util.Arrays;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.GMac;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public final class b_2 {
    public final int b;
    private final GMac mac = new GMac(GCMBlockCipher.newInstance(AESEngine.newInstance()));
    private byte[] key;
    private long counter;

    public b_2(int size) {
        this.b = size;
    }

    public void setKey(byte[] data, int offset, int length) {
        key = Arrays.copyOfRange(data, offset, offset + length);
    }

    public void start() {
        byte[] nonce = new byte[12];
        long value = counter++;
        for (int i = 11; i >= 4; i--) {
            nonce[i] = (byte) value;
            value >>>= 8;
        }
        mac.init(new ParametersWithIV(new KeyParameter(key), nonce));
    }

    public void update(byte[] data, int offset, int length) {
        mac.update(data, offset, length);
    }

    public byte[] tag() {
        byte[] tag = new byte[mac.getMacSize()];
        mac.doFinal(tag, 0);
        return tag;
    }

    /** Writes the tag after the record body at the given offset. */
    public void a(byte[] record, int offset) {
        byte[] tag = tag();
        System.arraycopy(tag, 0, record, offset, Math.min(tag.length, record.length - offset));
    }
}
