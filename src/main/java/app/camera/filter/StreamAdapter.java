package app.camera.filter;

import java.io.IOException;
import java.io.OutputStream;

import handshake.VerifierStream;

/**
 * A streaming signature check over a verifier (kind 1): the signed data written to its stream
 * goes to the verifier, which then checks the signature.
 */
public final class StreamAdapter implements VerifierStream {
    public final int kind;
    public final ImageFilterHandler verifier;

    public StreamAdapter(int kind, ImageFilterHandler verifier) {
        this.kind = kind;
        this.verifier = verifier;
    }

    @Override
    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int value) throws IOException {
                verifier.writeByte((byte) value);
            }

            @Override
            public void write(byte[] data, int offset, int length) throws IOException {
                verifier.writeBlock(data, offset, length);
            }
        };
    }

    @Override
    public boolean isVerified(byte[] signature) {
        return verifier.verifySignature(signature);
    }
}
