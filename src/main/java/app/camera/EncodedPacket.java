package app.camera;

import java.nio.ByteBuffer;

/** One encoded sample kept until it is written to the muxer. */
public final class EncodedPacket {
    public final ByteBuffer buffer;
    public final long presentationTimeUs;
    public final int flags;

    public EncodedPacket(ByteBuffer buffer, long presentationTimeUs, int flags) {
        this.buffer = buffer;
        this.presentationTimeUs = presentationTimeUs;
        this.flags = flags;
    }
}
