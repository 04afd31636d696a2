/* Stand-in: a sink that MACs or hashes written bytes, as the code names it (BouncyCastle's TlsMac/TlsHash update). */
package crypto;

import java.io.IOException;

public interface FilterSink {
    void write(byte[] buffer, int offset, int length) throws IOException;
}
