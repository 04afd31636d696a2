/* Stand-in: the DER encoding of (r, s) signatures as the code names it, handing on to BouncyCastle's StandardDSAEncoding. */
package signers;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.crypto.signers.StandardDSAEncoding;

public final class DerSignatureEncoding {
    public static final DerSignatureEncoding standard = new DerSignatureEncoding();

    private DerSignatureEncoding() {
    }

    public BigInteger[] decode(BigInteger order, byte[] signature) throws IOException {
        return StandardDSAEncoding.INSTANCE.decode(order, signature);
    }
}
