/*
 * Blocking reader and writer for one migration connection. The constructor takes the connection's
 * stream pair and builds an EncryptedFrameCache from the key; readFrame pulls one length-prefixed
 * frame through readFully, checks both sizes, reassembles the raw bytes and hands them to the
 * cache to decode, while writeFrame encodes a payload under a fresh random nonce and flushes it.
 * close closes the whole connection.
 */
package migration;

import static java.lang.System.arraycopy;
import static java.nio.charset.StandardCharsets.UTF_8;

import I1.q_2;
import I1.t_2;
import I1.v_2;

import i4.J_2;
import i4.L_2;
import i4.N_2;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import app.camera.EncryptedFrameCache;
import app.channel.ChannelFrame;

public final class MigrationReader implements Closeable, AutoCloseable {
    public final TransferConnection connection;
    public final J_2 input;
    public final L_2 output;
    public final EncryptedFrameCache cipher;

    public MigrationReader(TransferConnection connection, byte[] key) throws IOException {
        this.connection = connection;
        N_2 extension = connection.extension;
        // The streams are taken only when extension.A_3 is set; otherwise the
        // IllegalStateException leaves input, output and cipher unassigned.
        if(!extension.A_3)
            throw new IllegalStateException("Cannot use InputStream in non-blocking mode! Use offerInput() instead.");
        this.input = extension.h;
        if(!extension.A_3)
            throw new IllegalStateException("Cannot use OutputStream in non-blocking mode! Use offerOutput() instead.");
        this.output = extension.i;
        this.cipher = new EncryptedFrameCache(key);
    }

    @Override
    public final void close() throws IOException {
        this.connection.close();
    }

    // Frame layout: 4-byte big-endian header length, JSON header, sealed payload.
    public final synchronized ChannelFrame readFrame() throws IOException {
        byte[] prefixBytes = readFully(4);
        int headerSize = ByteBuffer.wrap(prefixBytes)
                .order(ByteOrder.BIG_ENDIAN)
                .getInt();
        // The header length is bounded before its buffer is allocated, so a corrupt prefix cannot
        // request a huge array; the payload size below is bounded the same way before readFully
        // allocates.
        if(headerSize <= 0 || headerSize > 65536)
            throw new IOException("Invalid MM Cam migration frame header size");

        byte[] headerBytes = readFully(headerSize);
        int payloadSize = readSealedPayloadSize(headerBytes);
        if(payloadSize < 28 || payloadSize > 67108864)
            throw new IOException("Invalid MM Cam migration sealed payload size");
        byte[] payloadBytes = readFully(payloadSize);
        // decodeFrame receives the frame exactly as sent; with a 100-byte header and a 1000-byte
        // payload the array is 1104 bytes, header at offset 4 and payload at 104.
        byte[] frameBytes = new byte[4 + headerBytes.length + payloadBytes.length];
        arraycopy(prefixBytes, 0, frameBytes, 0, 4);
        arraycopy(headerBytes, 0, frameBytes, 4, headerBytes.length);
        arraycopy(
                payloadBytes,
                0,
                frameBytes,
                4 + headerBytes.length,
                payloadBytes.length);

        return cipher.decodeFrame(frameBytes);
    }

    public final byte[] readFully(int length) throws IOException {
        byte[] bytes = new byte[length];
        int received = 0;
        while(received < length) {
            int count = input.read(bytes, received, length - received);
            if(count < 0)
                throw new EOFException("MM Cam migration connection closed");
            // A zero-byte read is retried, so the loop ends only when length bytes have arrived or
            // the stream reports end with -1.
            if(count == 0) continue;
            received += count;
        }
        return bytes;
    }

    public static int readSealedPayloadSize(byte[] headerBytes) throws IOException {
        try {
            q_2 root = w0.a_2.q(new String(headerBytes, UTF_8));
            if(!(root instanceof t_2))
                throw new IOException("Invalid migration frame header");
            t_2 object = root.h();
            q_2 value = object.q("sealedPayloadByteCount");
            // Any RuntimeException from w0.a_2.q or from intValueExact rejecting the number
            // becomes one IOException; the IOExceptions thrown inside the try pass through
            // unwrapped.
            if(value == null || !(value instanceof v_2) || !(value.i().a instanceof Number))
                throw new IOException("Invalid migration frame payload size");
            return value.b().intValueExact();
        } catch(RuntimeException exception) {
            throw new IOException("Invalid MM Cam migration frame header", exception);
        }
    }

    public final synchronized void writeFrame(int stage, Integer fileId, UUID chunkId, byte[] payload) throws IOException {
        byte[] frame;
        // Nonce generation and encoding happen under the cipher lock; because readFrame is also
        // synchronized on this reader, a write waits for any read in progress to return.
        synchronized(cipher) {
            byte[] nonce = new byte[12];
            MigrationCrypto.secureRandom.nextBytes(nonce);
            frame = cipher.encodeFrame(stage, payload, chunkId, fileId, nonce);
        }
        output.write(frame);
        output.flush();
    }
}
