/*
 * Immutable holder for one frame: its width, height, timestamp and pixel ByteBuffer, with the
 * buffer reference stored as passed.
 */
package app.camera;

import java.nio.ByteBuffer;

public final class FrameBuffer {
    public final int width;
    public final int height;
    public final ByteBuffer buffer;
    public final long timestamp;

    public FrameBuffer(long timestamp, int width, int height, ByteBuffer buffer) {
        this.timestamp = timestamp;
        this.width = width;
        this.height = height;
        this.buffer = buffer;
    }
}
