/*
 * Holds one frame's byte buffer, its timestamp in microseconds and an integer flags word.
 */
package app.camera;

import java.nio.ByteBuffer;

public final class FrameData {

    public final ByteBuffer buffer;

    public final long timestampUs;

    public final int flags;

    public FrameData(ByteBuffer buffer, long timestampUs, int flags) {
        this.buffer = buffer;
        this.timestampUs = timestampUs;
        this.flags = flags;
    }
}
