/* Stand-in: TLS encoding helpers as the code names them, handing on to BouncyCastle's TlsUtils. */
package i4;

import org.bouncycastle.tls.TlsUtils;

public final class T_2 {
    public static final byte[] e = TlsUtils.EMPTY_BYTES;

    private T_2() {
    }

    public static void w0(int offset, long value, byte[] buf) {
        TlsUtils.writeUint64(value, buf, offset);
    }

    public static void x0(o_2 version, byte[] buf, int offset) {
        TlsUtils.writeVersion(version.version, buf, offset);
    }

    public static void u0(byte[] buf, int value, int offset) {
        TlsUtils.writeUint16(value, buf, offset);
    }
}
