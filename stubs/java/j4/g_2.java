/* Stand-in: TLS 1.3 key schedule helpers as the code names them, handing on to BouncyCastle's TlsCryptoUtils. */
package j4;

import java.io.IOException;

import l4.k_2;

import org.bouncycastle.tls.crypto.TlsCryptoUtils;

public final class g_2 {
    private g_2() {
    }

    /** HKDF-Expand-Label(secret, label, context, length) with the given crypto hash algorithm. */
    public static k_2 d(int cryptoHashAlgorithm, int length, k_2 secret, String label, byte[] context)
            throws IOException {
        return new k_2(TlsCryptoUtils.hkdfExpandLabel(secret.secret, cryptoHashAlgorithm, label, context, length));
    }
}
