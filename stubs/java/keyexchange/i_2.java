/* Stand-in: a decoded TLS record as the code names it (BouncyCastle's TlsDecodeResult). */
package keyexchange;

public final class i_2 {
    public final int off;
    public final int len;
    public final short contentType;
    public final byte[] buf;

    public i_2(int off, int len, short contentType, byte[] buf) {
        this.off = off;
        this.len = len;
        this.contentType = contentType;
        this.buf = buf;
    }
}
