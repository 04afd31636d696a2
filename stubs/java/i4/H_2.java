/* Stand-in: a fatal TLS alert as the code names it (BouncyCastle's TlsFatalAlert). */
package i4;

import protocol.ProtocolException;

public final class H_2 extends ProtocolException {
    public H_2(short alertDescription, String detailMessage, Throwable cause) {
        super(alertDescription, detailMessage, cause);
    }
}
