/* Stand-in: the end-of-message check that the code's ClientHello reader names app.protocol.ExtensionReader
   (BouncyCastle's TlsProtocol.assertEmpty, which is protected there; same alert, bctls). */
package app.protocol;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.TlsFatalAlert;

public final class ExtensionReader {
    private ExtensionReader() {
    }

    /** A decode_error alert when bytes remain. */
    public static void requireEnd(ByteArrayInputStream input) throws IOException {
        if (input.available() > 0) {
            throw new TlsFatalAlert(AlertDescription.decode_error);
        }
    }
}
