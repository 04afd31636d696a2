/* Stand-in: the fatal TLS alert that the code names protocol.ProtocolException, handing on to BouncyCastle's TlsFatalAlert. */
package protocol;

import org.bouncycastle.tls.TlsFatalAlert;

public class ProtocolException extends TlsFatalAlert {
    public ProtocolException(short alertDescription, String detailMessage, Throwable cause) {
        super(alertDescription, detailMessage, cause);
    }
}
