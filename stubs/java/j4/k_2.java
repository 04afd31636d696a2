/* Stand-in: an encoded TLS record as the code names it (BouncyCastle's TlsEncodeResult). */
package j4;

public final class k_2 {
    public final byte[] buf;
    public final int len;
    public final short recordType;

    public k_2(byte[] buf, int len, short recordType) {
        this.buf = buf;
        this.len = len;
        this.recordType = recordType;
    }
}
