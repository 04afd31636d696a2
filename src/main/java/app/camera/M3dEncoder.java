/*
 * Encodes frames drawn onto the codec's input surface as H.264 and writes them into an MP4 file.
 * The constructor configures and starts the encoder and creates the muxer, releasing anything
 * already built if any step fails. drain pulls encoded output: it adds the track and starts the
 * muxer on the first format change, then writes each sample. Called with false it returns as soon
 * as no output is ready; called with true it waits for the end-of-stream buffer. stopAndFinish or
 * releaseQuietly tears everything down, and the shared stopped flag turns any later call to either
 * one into a no-op.
 */
package app.camera;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class M3dEncoder {

    public final MediaCodec codec;

    public final Surface inputSurface;

    public final MediaMuxer muxer;

    /**
     * Reused by every dequeue; drain reads its offset, size and flags right after each
     * dequeueOutputBuffer call.
     */
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * Muxer track for the encoded stream; stays -1 until the encoder reports its output format.
     */
    public int trackIndex = -1;

    /**
     * True once the track is added and the muxer started; it gates sample writes and muxer.stop.
     */
    public boolean formatReceived;

    /**
     * Set by the first teardown call of either kind, so a second call returns before anything is
     * released twice.
     */
    public boolean stopped;

    public M3dEncoder(String encoderName, int width, int height, File output) throws IOException {
        MediaCodec createdCodec = null;
        Surface createdInputSurface = null;
        MediaMuxer createdMuxer = null;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC,
                width,
                height);
            format.setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // Fixed settings: 10,000,000 bits per second, 30 frames per second and a key frame
            // every second.
            format.setInteger(MediaFormat.KEY_BIT_RATE, 10_000_000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            createdCodec = MediaCodec.createByCodecName(encoderName);
            createdCodec.configure(
                format,
                null,
                null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec only allows the input surface to be created after configure and before
            // start.
            createdInputSurface = createdCodec.createInputSurface();
            createdMuxer = new MediaMuxer(
                output.getAbsolutePath(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            createdCodec.start();
            codec = createdCodec;
            inputSurface = createdInputSurface;
            muxer = createdMuxer;
        } catch (Throwable failure) {
            if (createdInputSurface != null) {
                createdInputSurface.release();
            }
            if (createdCodec != null) {
                try {
                    createdCodec.release();
                } catch (RuntimeException ignored) {
                }
            }
            if (createdMuxer != null) {
                try {
                    createdMuxer.release();
                } catch (RuntimeException ignored) {
                }
            }
            if (failure instanceof IOException) {
                throw (IOException) failure;
            }
            throw new IOException("Unable to start M3D encoder", failure);
        }
    }

    public void drain(boolean endOfStream) throws IOException {
        // In end-of-stream mode the whole drain has 45 seconds, and it polls with
        // 100,000-microsecond (100 ms) timeouts; otherwise each dequeue returns at once.
        long deadline = endOfStream
            ? System.nanoTime() + 45_000_000_000L
            : 0L;
        while (true) {
            int outputIndex = codec.dequeueOutputBuffer(
                bufferInfo,
                endOfStream ? 100_000L : 0L);
            // Outside end-of-stream mode, having no ready output ends this pass; in end-of-stream
            // mode, polling continues until the deadline.
            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
                if (System.nanoTime() >= deadline) {
                    throw new IOException("Timed out finalizing M3D video");
                }
                continue;
            }
            if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A second format change would need another track on a muxer that is already
                // started, so it is treated as an error.
                if (formatReceived) {
                    throw new IOException("M3D encoder format changed twice");
                }
                trackIndex = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
                formatReceived = true;
                continue;
            }
            // Other negative status codes carry no buffer and are skipped.
            if (outputIndex < 0) {
                continue;
            }
            ByteBuffer output = codec.getOutputBuffer(outputIndex);
            if (output == null) {
                throw new IOException("M3D encoder returned no output buffer");
            }
            boolean codecConfig =
                (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            // Codec config data is not written as a sample; zeroing the size skips the write, but
            // the buffer is still released below.
            if (codecConfig) {
                bufferInfo.size = 0;
            }
            if (bufferInfo.size > 0) {
                if (!formatReceived) {
                    throw new IOException("M3D muxer has not started");
                }
                ((Buffer) output).position(bufferInfo.offset);
                ((Buffer) output).limit(bufferInfo.offset + bufferInfo.size);
                muxer.writeSampleData(trackIndex, output, bufferInfo);
            }
            boolean endOfStreamOutput =
                (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            // The buffer goes back to the codec before the end-of-stream return, so it is not
            // held.
            codec.releaseOutputBuffer(outputIndex, false);
            if (endOfStreamOutput) {
                return;
            }
        }
    }

    /**
     * The surface and codec are released even when stop throws, and the muxer is released on every
     * path; any recorded failure is thrown only after that.
     */
    public void stopAndFinish() {
        IOException failure = null;
        if (stopped) {
            return;
        }
        stopped = true;
        try {
            codec.stop();
        } catch (RuntimeException e) {
            failure = new IOException("M3D codec stop failed", e);
        } finally {
            inputSurface.release();
            codec.release();
        }
        // An unstarted muxer cannot be stopped, so the missing format becomes the reported
        // failure, with any codec-stop error as its cause.
        if (!formatReceived) {
            failure = new IOException("M3D muxer never received an output format", failure);
        } else {
            try {
                muxer.stop();
            } catch (RuntimeException e) {
                // A muxer stop failure replaces any earlier codec failure as the one reported.
                failure = new IOException("M3D muxer stop failed", e);
            }
        }
        muxer.release();
        if (failure != null) {
            // The IOException escapes even though stopAndFinish declares no checked exception.
            throwUnchecked(failure);
        }
    }

    /**
     * Same teardown as stopAndFinish, but it ignores stop errors and records no failure.
     */
    public void releaseQuietly() {
        if (stopped) {
            return;
        }
        stopped = true;
        try {
            codec.stop();
        } catch (RuntimeException ignored) {
        }
        inputSurface.release();
        codec.release();
        if (formatReceived) {
            try {
                muxer.stop();
            } catch (RuntimeException ignored) {
            }
        }
        muxer.release();
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked(Throwable failure) throws T {
        throw (T) failure;
    }
}
