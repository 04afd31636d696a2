/*
 * Accepts written bytes, returns them as an array, and opens an output sink.
 */
package keyexchange;

import crypto.OutputSink;

import protocol.ProtocolException;

public interface ByteSink {
    void write(byte[] data) throws ProtocolException;
    byte[] toBytes();
    OutputSink open() throws ProtocolException;
}
