/* Stand-in: the TLS protocol version of a record as the code names it, handing on to BouncyCastle's ProtocolVersion. */
package protocol;

import org.bouncycastle.tls.ProtocolVersion;

public final class DecodeContext {
    public final ProtocolVersion version;

    private DecodeContext(ProtocolVersion version) {
        this.version = version;
    }

    public static DecodeContext of(int major, int minor) {
        return new DecodeContext(ProtocolVersion.get(major, minor));
    }
}
