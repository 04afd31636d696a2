/* Stand-in: a TLS protocol version as the code names it, handing on to BouncyCastle's ProtocolVersion. */
package i4;

import org.bouncycastle.tls.ProtocolVersion;

public final class o_2 {
    public static final o_2 g = new o_2(ProtocolVersion.TLSv13);

    public final ProtocolVersion version;

    public o_2(ProtocolVersion version) {
        this.version = version;
    }

    /** The TLS version this version is equivalent to. */
    public o_2 d() {
        return new o_2(version.getEquivalentTLSVersion());
    }

    /** Whether this version is the given one or earlier. */
    public boolean j(o_2 other) {
        return version.isEqualOrEarlierVersionOf(other.version);
    }
}
