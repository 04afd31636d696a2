/* Stand-in: the TLS crypto provider that the key exchanges are built for, handing on to BouncyCastle's TlsCrypto. */
package accessory;

import org.bouncycastle.tls.crypto.TlsCrypto;

public final class AccessoryInfo {
    public final TlsCrypto crypto;

    public AccessoryInfo(TlsCrypto crypto) {
        this.crypto = crypto;
    }
}
