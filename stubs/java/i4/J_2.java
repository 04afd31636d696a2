/* Stand-in: the application data input of a TLS connection as the code names it; reads from BouncyCastle's TLS stream once the handshake has made it. */
package i4;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.tls.TlsProtocol;

public final class J_2 extends InputStream {
    private final TlsProtocol protocol;

    J_2(TlsProtocol protocol) {
        this.protocol = protocol;
    }

    @Override
    public int read() throws IOException {
        return protocol.getInputStream().read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return protocol.getInputStream().read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        protocol.getInputStream().close();
    }
}
