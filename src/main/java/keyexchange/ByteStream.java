/*
 * Byte stream contract: read and write bytes, reset, and produce a duplicate of the stream.
 */
package keyexchange;

import java.io.IOException;

public interface ByteStream {
    byte[] readBytes() throws IOException;
    void reset();
    ByteStream duplicate();
    void writeBytes(byte[] data, int offset, int length) throws IOException;
}
