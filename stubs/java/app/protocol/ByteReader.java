/* Stand-in: the TLS read helpers that the code's ClientHello reader (FilmRecipe) names app.protocol.ByteReader,
   handing on to BouncyCastle's TlsUtils (bctls). */
package app.protocol;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.tls.TlsUtils;

public final class ByteReader {
    private ByteReader() {
    }

    /** Exactly length bytes. */
    public static byte[] readBytes(int length, InputStream input) throws IOException {
        return TlsUtils.readFully(length, input);
    }

    /** A byte-length-prefixed opaque of at most maxLength bytes. */
    public static byte[] readBoundedBytes(int maxLength, InputStream input) throws IOException {
        return TlsUtils.readOpaque8(input, 0, maxLength);
    }

    public static int readUnsignedShort(InputStream input) throws IOException {
        return TlsUtils.readUint16(input);
    }

    /** A byte-length-prefixed list of at least one uint8. */
    public static short[] readUnsignedBytes(InputStream input) throws IOException {
        return TlsUtils.readUint8ArrayWithUint8Length(input, 1);
    }
}
