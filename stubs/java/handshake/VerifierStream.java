/* Stand-in: a streaming signature check as the code names it (BouncyCastle's TlsStreamVerifier). */
package handshake;

import java.io.IOException;
import java.io.OutputStream;

public interface VerifierStream {
    OutputStream getOutputStream() throws IOException;

    boolean isVerified(byte[] signature) throws IOException;
}
