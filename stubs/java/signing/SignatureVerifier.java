/*
 * Stand-in: a signature verifier as the code names it (BouncyCastle's TLS verifier and Signer):
 * initialised with a public key, fed the signed data, then asked to check the signature.
 */
package signing;

import java.io.IOException;

import handshake.VerifierStream;

public interface SignatureVerifier {
    void init(CipherParams params);

    void writeByte(byte value) throws IOException;

    void writeBlock(byte[] data, int offset, int length) throws IOException;

    boolean verifySignature(byte[] signature);

    VerifierStream streamVerifier();
}
