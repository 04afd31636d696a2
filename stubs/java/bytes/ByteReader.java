/* Stand-in: TLS reading helpers as the code names them (bytes.ByteReader), handing on to BouncyCastle's TlsUtils. */
package bytes;

import java.io.IOException;
import java.io.InputStream;

import encoding.Primitive;
import metadata.Metadata;
import records.RecordEntry;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.tls.TlsUtils;

public final class ByteReader {
    private ByteReader() {
    }

    /** A section with a 16-bit length prefix. */
    public static byte[] readSection(InputStream input) throws IOException {
        return TlsUtils.readOpaque16(input);
    }

    /** One entry with a 16-bit length prefix; an empty entry is refused. */
    public static byte[] readEntry(InputStream input) throws IOException {
        return TlsUtils.readOpaque16(input, 1);
    }

    public static int readLength(InputStream input) throws IOException {
        return TlsUtils.readUint16(input);
    }

    public static byte[] readBytes(int length, InputStream input) throws IOException {
        return TlsUtils.readFully(length, input);
    }

    /** Parses one ASN.1 object that must use its whole encoding. */
    public static Primitive parse(byte[] encoding) throws IOException {
        return Primitive.of(TlsUtils.readASN1Object(encoding));
    }

    /** Refuses an entry whose encoding is not its DER encoding. */
    public static void attachEncoding(Object entry, byte[] encoding) throws IOException {
        ASN1Primitive value = entry instanceof RecordEntry
                ? ((RecordEntry) entry).toASN1() : ((Metadata) entry).toASN1();
        TlsUtils.requireDEREncoding(new ASN1Object() {
            @Override
            public ASN1Primitive toASN1Primitive() {
                return value;
            }
        }, encoding);
    }
}
