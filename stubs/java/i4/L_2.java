/* Stand-in: the application data output of a TLS connection as the code names it; writes to BouncyCastle's TLS stream once the handshake has made it. */
package i4;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.tls.TlsProtocol;

public final class L_2 extends OutputStream {
    private final TlsProtocol protocol;

    L_2(TlsProtocol protocol) {
        this.protocol = protocol;
    }

    @Override
    public void write(int value) throws IOException {
        protocol.getOutputStream().write(value);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        protocol.getOutputStream().write(buffer, offset, length);
    }

    @Override
    public void flush() throws IOException {
        protocol.getOutputStream().flush();
    }

    @Override
    public void close() throws IOException {
        protocol.getOutputStream().close();
    }
}
