/* Stand-in: the fatal TLS alert that the code's ClientHello reader names app.protocol.AlertException; it is
   BouncyCastle's TlsFatalAlert (bctls). */
package app.protocol;

import org.bouncycastle.tls.TlsFatalAlert;

public final class AlertException extends TlsFatalAlert {
    public AlertException(short alertDescription, String detailMessage, Throwable cause) {
        super(alertDescription, detailMessage, cause);
    }
}
