/*
 * Copies compressed audio samples from a MediaExtractor into one MediaMuxer track without decoding
 * them. Each writeSample call writes one sample at the timestamp the caller gives, then advances
 * the extractor. Callers should check endOfStream after each call, because the call that finds no
 * data writes nothing. All calls share the 4 MiB direct buffer and the BufferInfo.
 */
package app.editor;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class AudioPassthroughWriter {
    /**
     * 4194304 bytes is 4 MiB, reused for every sample.
     */
    public final ByteBuffer buffer = ByteBuffer.allocateDirect(4194304);
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    public final MediaExtractor extractor;
    public final MediaMuxer muxer;
    /**
     * Starts at -1 so a first timestamp of 0 is accepted.
     */
    public long lastTimestamp = -1;
    public final int trackIndex;
    public boolean endOfStream;
    public long sampleCount;

    public AudioPassthroughWriter(MediaExtractor extractor, MediaMuxer muxer, int trackIndex) {
        this.extractor = extractor;
        this.muxer = muxer;
        this.trackIndex = trackIndex;
    }

    public final void writeSample(long timestampUs) throws IOException {
        // Equal timestamps pass; only a smaller one than the last written throws.
        if (timestampUs < this.lastTimestamp) {
            throw new IOException("Audio timestamps are not monotonic");
        }
        ByteBuffer byteBuffer = this.buffer;
        ((Buffer) byteBuffer).clear();
        int partialFrameFlag = 0;
        int sampleSize = this.extractor.readSampleData(byteBuffer, 0);
        // A negative size means no sample is left; the extractor is not advanced and the counters
        // stay unchanged.
        if (sampleSize < 0) {
            this.endOfStream = true;
            return;
        }
        int sampleFlags = this.extractor.getSampleFlags();
        if ((sampleFlags & 2) != 0) {
            throw new IOException("Encrypted audio passthrough is unsupported");
        }
        // Extractor sync and partial-frame flags map to the muxer's key-frame and partial-frame flags
        int keyFrameFlag = (sampleFlags & 1) != 0 ? 1 : 0;
        // The partial-frame flag is only passed through on API 26 and later.
        if (Build.VERSION.SDK_INT >= 26 && (sampleFlags & 4) != 0) {
            partialFrameFlag = 8;
        }
        this.bufferInfo.set(0, sampleSize, timestampUs, keyFrameFlag | partialFrameFlag);
        ((Buffer) byteBuffer).position(0);
        ((Buffer) byteBuffer).limit(sampleSize);
        this.muxer.writeSampleData(this.trackIndex, byteBuffer, this.bufferInfo);
        // These updates run only after a successful write, so a throw leaves the timestamp and
        // count as they were.
        this.lastTimestamp = timestampUs;
        this.sampleCount++;
        this.extractor.advance();
    }
}
