/* Stand-in: a crypto failure as the code names it, handing on to BouncyCastle's CryptoException. */
package d3;

import org.bouncycastle.crypto.CryptoException;

public final class c_2 extends CryptoException {
    public c_2(String message) {
        super(message);
    }
}
