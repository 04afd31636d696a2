/* Stand-in: a secret held as bytes for the given crypto, as the key exchanges name it (BouncyCastle's BcTlsSecret). */
package crypto;

import accessory.AccessoryInfo;

public final class KeyOutput implements OutputSink {
    public final AccessoryInfo crypto;
    private final byte[] value;

    public KeyOutput(AccessoryInfo crypto, byte[] value) {
        this.crypto = crypto;
        this.value = value.clone();
    }

    @Override
    public byte[] getValue() {
        return value.clone();
    }
}
