/*
 * Output channel with two write paths, writeBytes and writeDirect, plus flush, size queries and
 * reading everything back.
 */
package keyexchange;

import java.io.IOException;

public interface Transport {
    void flush() throws IOException;
    int available();
    int capacity();
    void writeBytes(byte[] data, int offset, int length) throws IOException;
    void writeDirect(byte[] data, int offset, int length) throws IOException;
    byte[] readAll() throws IOException;
}
