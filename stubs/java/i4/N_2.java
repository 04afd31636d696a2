/*
 * Stand-in: the blocking TLS protocol handle that the code names i4.N_2, handing on to BouncyCastle's
 * TLS (org.bouncycastle.tls.TlsProtocol). A_3 says whether it runs in blocking mode (always here,
 * since it is built on a socket's streams); h and i are its application data streams.
 */
package i4;

import java.io.IOException;

import org.bouncycastle.tls.TlsProtocol;

public class N_2 {
    public final TlsProtocol protocol;
    public final boolean A_3;
    public final J_2 h;
    public final L_2 i;

    public N_2(TlsProtocol protocol) {
        this.protocol = protocol;
        this.A_3 = true;
        this.h = new J_2(protocol);
        this.i = new L_2(protocol);
    }

    /** Closes the connection, sending close_notify where the handshake got that far. */
    public void n(boolean userCanceled) throws IOException {
        protocol.close();
    }
}
