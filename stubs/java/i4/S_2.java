/* Stand-in: the server side of a TLS connection as the code names it, handing on to BouncyCastle's TlsServerProtocol. */
package i4;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.tls.TlsServer;
import org.bouncycastle.tls.TlsServerProtocol;

public final class S_2 extends N_2 {
    public S_2(InputStream input, OutputStream output) {
        super(new TlsServerProtocol(input, output));
    }

    /** Runs the server handshake with the given server peer; blocks until it completes. */
    public void L(TlsServer server) throws IOException {
        ((TlsServerProtocol) protocol).accept(server);
    }
}
