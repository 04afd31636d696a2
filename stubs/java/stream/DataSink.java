/* Stand-in: the byte sink of a TLS record stream as the code names it. */
package stream;

import java.io.IOException;

public interface DataSink {
    void writeByte(byte value) throws IOException;

    void write(byte[] buffer, int offset, int length) throws IOException;
}
