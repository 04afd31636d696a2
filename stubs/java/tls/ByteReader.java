/* Stand-in: TLS byte helpers as the code names them; emptyContext is the empty signature context. */
package tls;

public final class ByteReader {
    public static final byte[] emptyContext = new byte[0];

    private ByteReader() {
    }
}
