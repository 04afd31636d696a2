/* Stand-in: RSA with PKCS #1 v1.5 block encoding as the code names it, handing on to BouncyCastle's PKCS1Encoding. */
package crypto;

import keys.AsymmetricKey;
import signing.CipherParams;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;

public final class BlockEncoding {
    private final PKCS1Encoding encoding = new PKCS1Encoding(new RSABlindedEngine());

    public void init(boolean forEncryption, CipherParams params) {
        encoding.init(forEncryption, ((AsymmetricKey) params).key);
    }

    public byte[] processBlock(byte[] block, int length) throws InvalidCipherTextException {
        return encoding.processBlock(block, 0, length);
    }
}
