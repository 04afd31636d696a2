/*
 * Declares a resettable, closable reader of info and data records, each read from a stream start,
 * flags, a decode context and the previous bytes, plus an index step.
 */
package keyexchange;

import java.io.IOException;

import protocol.DecodeContext;

public interface FrameCodec {
    boolean isReady();
    void reset() throws IOException;
    PayloadRecord readInfo(long streamStart, short flags, DecodeContext context, byte[] prevInfo, int info25)
            throws IOException;
    DataRecord readFrame(long streamStart, short flags, DecodeContext context, byte[] prevData, int pos, int info21_0x21)
            throws IOException;
    int nextIndex(int info25);
    void close() throws IOException;
}
