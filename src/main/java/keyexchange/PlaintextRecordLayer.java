/*
 * A stateless FrameCodec: readFrame copies payload bytes into a fresh frame and readInfo wraps the
 * array it is given, while nextIndex returns its argument, isReady is false, and reset and close
 * always throw with code 80.
 */
package keyexchange;

import protocol.DecodeContext;
import protocol.ProtocolException;

/**
 * Record layer without protection: payloads are passed on unchanged behind a 5-byte header.
 */
public final class PlaintextRecordLayer implements FrameCodec {
    /**
     * It has no fields, so one shared instance serves every caller.
     */
    public static final PlaintextRecordLayer INSTANCE = new PlaintextRecordLayer();

    @Override
    public final int nextIndex(int index) {
        return index;
    }

    @Override
    public final boolean isReady() {
        return false;
    }

    @Override
    public final void reset() throws ProtocolException {
        throw new ProtocolException((short) 80, null, null);
    }

    @Override
    public final DataRecord readFrame(long sequence, short contentType, DecodeContext keyExchange, byte[] data, int offset, int length) {
        // The first five bytes stay zero as header room; for length 10 the frame is 15 bytes, with
        // the payload at indices 5 to 14.
        int headerLength = 5;
        int frameSize = headerLength + length;
        byte[] frame = new byte[frameSize];
        System.arraycopy(data, offset, frame, headerLength, length);
        return new DataRecord(frame, frameSize, contentType);
    }

    @Override
    public final PayloadRecord readInfo(long sequence, short contentType, DecodeContext keyExchange, byte[] data, int offset) {
        // Wraps data without copying, and passes offset into the length field.
        return new PayloadRecord(5, offset, contentType, data);
    }

    @Override
    public final void close() throws ProtocolException {
        throw new ProtocolException((short) 80, null, null);
    }
}
