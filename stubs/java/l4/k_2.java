/* Stand-in: a TLS secret as the code names it, holding BouncyCastle's TlsSecret; g() extracts its bytes. */
package l4;

import org.bouncycastle.tls.crypto.TlsSecret;

public final class k_2 {
    public final TlsSecret secret;

    public k_2(TlsSecret secret) {
        this.secret = secret;
    }

    public byte[] g() {
        return secret.extract();
    }
}
