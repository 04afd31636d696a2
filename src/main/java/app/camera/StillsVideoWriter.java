/*
 * Encodes a fixed number of RGBA stills into an H.264 MP4 and can copy a pre-encoded AAC track
 * through unchanged. The constructor configures and starts the encoder before it creates the
 * muxer. Each writeFrame call feeds one frame to the encoder, either by drawing it through an EGL
 * surface bridge or by converting it to YUV in a codec input buffer. Both paths call drainEncoder,
 * which moves encoded output into the muxer. On the first output format change, drainEncoder adds
 * the video track, starts the muxer and writes every buffered audio sample. finish must come after
 * the last writeFrame: it signals end of input, drains to end of stream, checks the sample count,
 * stops the muxer and releases everything.
 */
package app.camera;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import app.codec.EncoderChoice;
import imaging.ComponentState;
import app.recipe.RecipeSnapshot;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

// Ordered-stills MP4 writer: H.264 video plus an optional pass-through AAC track.
public final class StillsVideoWriter {
    // Parent export controller; polled for cancellation during blocking waits.
    public final OrderedStillsExporter guard;
    // Encode geometry, timing, bitrate, and key-frame cadence.
    public final RecipeSnapshot settings;
    // Codec name, color format and input path chosen for this geometry.
    public final EncoderChoice encoderInfo;
    // The H.264 encoder.
    public final MediaCodec codec;
    // Standard MP4 container for exactly one H.264 video and optional AAC track.
    public final MediaMuxer muxer;
    // GPU path only: encoder input surface that rendered RGBA frames are drawn into.
    public final Surface inputSurface;
    // GPU path only: EGL bridge drawing frames into the input surface.
    public final OrderedStillsSurfaceBridge surfaceBridge;
    // Optional AAC input copied through unchanged.
    public final PromptState audioInput;

    // -1 means "no video track yet"; muxer.start() is deferred until the output format.
    public int videoTrack = -1;
    // AAC track index, or -1 without audio.
    public final int audioTrack;
    // Muxer started, encoder reached end of stream, MP4 finalized, resources released.
    public boolean formatSeen, endOfStream, finished, released;
    // Exact output samples written; must equal settings.frameCount when finished.
    public long sampleCount;
    // Last written video PTS; video samples must be strictly increasing.
    public long lastPresentationUs = -1;
    // Checks the key-frame cadence of written video samples.
    public final KeyFrameValidator gopTracker;

    // Configure the AVC encoder and create the output file only after it has started;
    // MediaMuxer cannot discard a failed file.
    public StillsVideoWriter(OrderedStillsExporter guard, RecipeSnapshot s, File output,
            PromptState audio) throws IOException {
        this.guard = guard;
        this.settings = s; this.audioInput = audio;
        // The encoder is chosen from the output geometry, frame rate and bitrate, and that choice
        // fixes the color format, the input layout and whether frames go in through a Surface.
        encoderInfo = OrderedStillsExporter.selectAvcEncoder(s.width, s.height,
                s.frameRate, s.bitrate);
        gopTracker = new KeyFrameValidator(s.keyFrameInterval);
        MediaFormat format = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC, s.width, s.height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, encoderInfo.colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, s.bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, s.frameRate);
        // With no B-frames, output order matches input order, which the strictly increasing PTS
        // check in drainEncoder depends on.
        format.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0);
        // KEY_I_FRAME_INTERVAL is in whole seconds, but the interval here is divided by the frame
        // rate using integer division. For example, 60 at 30 fps gives 2, 45 at 30 fps gives 1,
        // and 20 at 30 fps gives 0.
        int keyInterval = s.keyFrameInterval >= s.frameRate
                ? s.keyFrameInterval / s.frameRate : 0;
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyInterval);
        // Tag the output as BT.709, limited range, SDR video.
        format.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT709);
        format.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
        format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO);
        // Create the codec chosen by name.
        MediaCodec encoder = MediaCodec.createByCodecName(encoderInfo.name);
        // Resources are held in locals until every step succeeds, because the final fields can be
        // assigned only once and the catch block must be able to release whatever was already
        // created.
        Surface surface = null; MediaMuxer localMuxer = null;
        OrderedStillsSurfaceBridge bridge = null;
        int preparedAudioTrack = -1;
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // createInputSurface has to be called after configure and before start, so the surface
            // is made here and the EGL bridge is built only after the encoder is running.
            if (encoderInfo.surface) {
                // GPU-resident path: rendered RGBA frames are drawn into this encoder surface.
                // The writer owns bridge lifetime and timestamp application.
                surface = encoder.createInputSurface();
            }
            encoder.start();
            if (surface != null) bridge = new OrderedStillsSurfaceBridge(surface, s.width, s.height);
            localMuxer = new MediaMuxer(output.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Add AAC before MPEG-4 start().
            if (audio != null) {
                // The AAC track is added now because MediaMuxer accepts no new tracks once
                // started. The muxer starts later, when the video track is added.
                preparedAudioTrack = localMuxer.addTrack((MediaFormat) audio.primary);
            }
        } catch (Throwable t) {
            // Cleanup runs in reverse order of creation. Stopping a codec that never started
            // throws IllegalStateException, which is ignored.
            if (bridge != null) bridge.close();
            if (surface != null) surface.release();
            try { encoder.stop(); } catch (IllegalStateException ignored) {}
            encoder.release();
            if (localMuxer != null) localMuxer.release();
            // IOExceptions are rethrown as they are. Any other Throwable, including runtime
            // errors, is wrapped in an IOException.
            if (t instanceof IOException) throw (IOException) t;
            throw new IOException("Unable to configure the ordered-stills H.264 encoder", t);
        }
        // These fields are set only after configuration succeeds, so a constructed writer always
        // has a started codec and an open muxer.
        this.codec = encoder; this.inputSurface = surface; this.surfaceBridge = bridge;
        this.muxer = localMuxer; this.audioTrack = preparedAudioTrack;
        Log.i("MMOrderedStills", "videoEncoder=" + encoderInfo.name +
                " hardware=" + encoderInfo.hardware + " input=" +
                (encoderInfo.surface ? "gpu_surface" : "cpu_yuv") +
                " size=" + s.width + "x" + s.height + " fps=" + s.frameRate +
                " bitrate=" + s.bitrate);
    }

    // Encode one RGBA frame, scaled to the output size, at the given presentation time
    // in microseconds.
    public final void writeFrame(ComponentState frame, long presentationTimeUs) throws IOException, CancelledException {
        // Cancellation is checked before the closed-state check, so a cancelled export reports
        // cancellation rather than a closed writer.
        guard.throwIfCancelled();
        if (finished || endOfStream) throw new IOException("Video writer is closed");
        if (encoderInfo.surface) {
            // Ready output is pulled before drawing so encoded buffers do not pile up in the codec
            // while another frame is added.
            drainEncoder(false);
            OrderedStillsSurfaceBridge bridge = surfaceBridge;
            if (bridge == null) throw new IOException("H.264 Surface bridge is unavailable");
            // GLES20 uploads cannot skip row padding, so the frame must be tightly packed with 4
            // bytes per pixel. Unpack alignment 1 below handles widths that are not multiples of
            // 4.
            if (bridge.closed || frame.buffer == null || frame.width <= 0 ||
                    frame.height <= 0 || frame.rowStride != frame.width * 4 ||
                    presentationTimeUs < 0) {
                throw new IOException("Ordered-stills GPU frame is invalid");
            }
            // A duplicate keeps the shared frame buffer's position untouched, and rewinding it to
            // 0 makes the upload start at the first pixel.
            ByteBuffer source = ((ByteBuffer) frame.buffer).duplicate(); source.position(0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bridge.textureId);
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            // Texture storage is reallocated only when the frame size differs from the previous
            // upload. Otherwise the existing texture is overwritten in place.
            if (bridge.textureWidth != frame.width || bridge.textureHeight != frame.height) {
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, frame.width,
                        frame.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, source);
                bridge.textureWidth = frame.width;
                bridge.textureHeight = frame.height;
            } else {
                GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, frame.width,
                        frame.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, source);
            }
            // The viewport is the output size, not the frame size, so drawing the texture scales
            // the frame to the encoder's geometry.
            GLES20.glViewport(0, 0, bridge.width, bridge.height);
            GLES20.glUseProgram(bridge.program);
            bridge.positionBuffer.position(0);
            GLES20.glEnableVertexAttribArray(bridge.positionLocation);
            GLES20.glVertexAttribPointer(bridge.positionLocation, 2, GLES20.GL_FLOAT,
                    false, 0, bridge.positionBuffer);
            bridge.textureBuffer.position(0);
            GLES20.glEnableVertexAttribArray(bridge.texCoordLocation);
            GLES20.glVertexAttribPointer(bridge.texCoordLocation, 2, GLES20.GL_FLOAT,
                    false, 0, bridge.textureBuffer);
            GLES20.glUniform1i(bridge.textureLocation, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            OrderedStillsSurfaceBridge.checkGlError("draw ordered-stills encoder frame");
            // EGL presentation time is in nanoseconds; frames carry microseconds.
            if (!EGLExt.eglPresentationTimeANDROID(bridge.display, bridge.surface,
                    presentationTimeUs * 1000L)) {
                throw new IOException("Ordered-stills encoder rejected the frame timestamp");
            }
            // Swapping buffers submits the drawn frame, with the timestamp set above, to the
            // encoder's input surface.
            if (!EGL14.eglSwapBuffers(bridge.display, bridge.surface)) {
                throw new IOException("Ordered-stills encoder rejected the GPU frame");
            }
            drainEncoder(false);
            return;
        }
        int inputIndex = -1;
        // Each dequeue waits up to 100 ms, and each miss drains output so the encoder can free
        // input. Retries run 0 through 100, so up to 101 waits (about 10 s) happen before the
        // timeout.
        for (int retry = 0; inputIndex < 0; retry++) {
            guard.throwIfCancelled();
            inputIndex = codec.dequeueInputBuffer(100_000);
            if (inputIndex < 0) {
                drainEncoder(false);
                if (retry >= 100) throw new IOException("H.264 encoder input timed out");
            }
        }
        ByteBuffer input = codec.getInputBuffer(inputIndex);
        if (input == null) throw new IOException("H.264 encoder returned no input buffer");
        // This is the size of a 4:2:0 frame. For 1920x1080, 2073600 * 3 / 2 = 3110400 bytes.
        // multiplyExact throws ArithmeticException if width times height overflows.
        int requiredSize = Math.multiplyExact(settings.width, settings.height) * 3 / 2;
        // Input format 3 is flexible YUV, 1 is planar, anything else semi-planar.
        if (encoderInfo.layout == 3) {
            // Flexible YUV plane strides vary by device; write through the encoder's
            // input Image instead of one packed ByteBuffer.
            Image image = codec.getInputImage(inputIndex);
            if (image == null) throw new IOException("Flexible YUV encoder returned no inspectable input image");
            if (image.getWidth() != settings.width || image.getHeight() != settings.height ||
                    image.getPlanes() == null || image.getPlanes().length != 3) {
                throw new IOException("Flexible YUV input image has unexpected geometry");
            }
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer y = planes[0].getBuffer(), u = planes[1].getBuffer(),
                    v = planes[2].getBuffer();
            // Plane buffers may not start at position 0, so every absolute put below adds the
            // plane's starting position.
            int yBase = y.position(), uBase = u.position(), vBase = v.position();
            ByteBuffer source = ((ByteBuffer) frame.buffer).duplicate();
            for (int row = 0; row < settings.height; row++) {
                // Rows are scaled by nearest neighbour, using long math to avoid overflow. A
                // 2160-row frame written at 1080 rows maps output row 540 to 540 * 2160 / 1080 =
                // source row 1080.
                int sourceY = (int) ((long) row * frame.height / settings.height);
                for (int column = 0; column < settings.width; column++) {
                    int sourceX = (int) ((long) column * frame.width / settings.width);
                    // This is the byte offset of the source pixel. Red, green and blue are the
                    // first three of its four bytes, and alpha is ignored.
                    int s = sourceY * frame.rowStride + sourceX * 4;
                    int red = source.get(s) & 0xff, green = source.get(s + 1) & 0xff,
                            blue = source.get(s + 2) & 0xff;
                    // Pixel stride lets a Y plane be interleaved with other data. Row stride
                    // covers any padding at the end of each row.
                    int yIndex = yBase + row * planes[0].getRowStride() +
                            column * planes[0].getPixelStride();
                    if (yIndex >= y.limit()) throw new IOException("Flexible Y plane is smaller than advertised");
                    y.put(yIndex, (byte) OrderedStillsExporter.rgbToY(red, green, blue));
                }
            }
            // Chroma is half resolution in each direction. An odd output width or height drops the
            // last column or row from chroma sampling.
            int chromaWidth = settings.width / 2, chromaHeight = settings.height / 2;
            for (int chromaY = 0; chromaY < chromaHeight; chromaY++) {
                for (int chromaX = 0; chromaX < chromaWidth; chromaX++) {
                    int sumR = 0, sumG = 0, sumB = 0;
                    for (int dy = 0; dy < 2; dy++) {
                        // Each chroma sample averages the four source pixels behind a 2x2 output
                        // block. For chromaY 10, with 1080 output rows and a 2160-row frame, it
                        // reads source rows 40 and 42.
                        int sourceY = (int) ((long) frame.height * (chromaY * 2 + dy) / settings.height);
                        for (int dx = 0; dx < 2; dx++) {
                            int sourceX = (int) ((long) frame.width * (chromaX * 2 + dx) / settings.width);
                            int s = sourceY * frame.rowStride + sourceX * 4;
                            sumR += source.get(s) & 0xff;
                            sumG += source.get(s + 1) & 0xff;
                            sumB += source.get(s + 2) & 0xff;
                        }
                    }
                    // Integer division truncates the average. For example, sums of 1021 give 255.
                    int red = sumR / 4, green = sumG / 4, blue = sumB / 4;
                    // U and V have their own strides, so the same indexing works for both planar
                    // and interleaved flexible layouts.
                    int uIndex = uBase + chromaY * planes[1].getRowStride() +
                            chromaX * planes[1].getPixelStride();
                    int vIndex = vBase + chromaY * planes[2].getRowStride() +
                            chromaX * planes[2].getPixelStride();
                    if (uIndex >= u.limit() || vIndex >= v.limit())
                        throw new IOException("Flexible chroma planes are smaller than advertised");
                    u.put(uIndex, (byte) OrderedStillsExporter.rgbToU(red, green, blue));
                    v.put(vIndex, (byte) OrderedStillsExporter.rgbToV(red, green, blue));
                }
            }
        } else {
            // The packed layouts write requiredSize bytes at fixed offsets, so a smaller buffer
            // would fail in the absolute puts.
            if (input.capacity() < requiredSize) throw new IOException("H.264 input buffer is too small");
            input.clear();
            ByteBuffer source = ((ByteBuffer) frame.buffer).duplicate();
            // For 1920x1080, ySize is 2073600 and chroma is 960x540 = 518400, so in planar layout
            // U starts at 2073600 and V at 2592000.
            int ySize = settings.width * settings.height, chromaWidth = settings.width / 2,
                    chromaHeight = settings.height / 2, uvOffset = ySize + chromaWidth * chromaHeight;
            for (int y = 0; y < settings.height; y++) {
                int sourceY = (int) ((long) y * frame.height / settings.height);
                for (int x = 0; x < settings.width; x++) {
                    int sourceX = (int) ((long) x * frame.width / settings.width);
                    int s = sourceY * frame.rowStride + sourceX * 4;
                    int red = source.get(s) & 0xff, green = source.get(s + 1) & 0xff,
                            blue = source.get(s + 2) & 0xff;
                    // Y is written row-major with the output width as its stride and no row
                    // padding.
                    input.put(y * settings.width + x,
                            (byte) OrderedStillsExporter.rgbToY(red, green, blue));
                }
            }
            for (int y = 0; y < chromaHeight; y++) {
                for (int x = 0; x < chromaWidth; x++) {
                    int sumR = 0, sumG = 0, sumB = 0;
                    for (int dy = 0; dy < 2; dy++) {
                        int sourceY = (int) ((long) frame.height * (y * 2 + dy) / settings.height);
                        for (int dx = 0; dx < 2; dx++) {
                            int sourceX = (int) ((long) frame.width * (x * 2 + dx) / settings.width);
                            int s = sourceY * frame.rowStride + sourceX * 4;
                            sumR += source.get(s) & 0xff;
                            sumG += source.get(s + 1) & 0xff;
                            sumB += source.get(s + 2) & 0xff;
                        }
                    }
                    int red = sumR / 4, green = sumG / 4, blue = sumB / 4;
                    byte u = (byte) OrderedStillsExporter.rgbToU(red, green, blue);
                    byte v = (byte) OrderedStillsExporter.rgbToV(red, green, blue);
                    int chromaIndex = y * chromaWidth + x;
                    // Layout 1 is fully planar, with separate U and V planes. Any other layout
                    // interleaves U and V pairs after Y, with the U byte first.
                    if (encoderInfo.layout == 1) {
                        input.put(ySize + chromaIndex, u);
                        input.put(uvOffset + chromaIndex, v);
                    } else {
                        int c = ySize + chromaIndex * 2;
                        input.put(c, u);
                        input.put(c + 1, v);
                    }
                }
            }
            // Every write above is absolute, so position is reset only to present the buffer from
            // its start.
            input.position(0);
        }
        // The full frame size is queued with the caller's timestamp unchanged and no flags.
        codec.queueInputBuffer(inputIndex, 0, requiredSize, presentationTimeUs, 0);
        drainEncoder(false);
    }

    // Moves encoded output into the muxer; with endOfInput it waits until end of stream.
    public final void drainEncoder(boolean endOfInput) throws IOException, CancelledException {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int emptyReads = 0;
        while (true) {
            guard.throwIfCancelled();
            // Without end of input this is a zero-timeout poll that returns as soon as nothing is
            // ready. With end of input, each call waits up to 100 ms.
            int output = codec.dequeueOutputBuffer(info, endOfInput ? 100_000 : 0);
            if (output == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfInput) return;
                // The method gives up after more than 100 consecutive empty waits, about 10 s, and
                // any other result resets the count.
                if (++emptyReads > 100) throw new IOException("H.264 encoder output timed out");
                continue;
            }
            emptyReads = 0;
            if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A second format change is rejected, because the muxer is already started and its
                // tracks are fixed.
                if (videoTrack >= 0 || formatSeen) throw new IOException("H.264 encoder changed format twice");
                // The output format is known only now; add the video track and start the muxer.
                videoTrack = muxer.addTrack(codec.getOutputFormat());
                // All tracks must exist before start: audio was added in the constructor, and
                // video is added here.
                muxer.start();
                formatSeen = true;
                // Audio is written in one pass right after start, before any video sample, in the
                // order given by the packet list.
                if (audioInput != null) {
                    long last = -1;
                    for (Object value : (ArrayList<?>) audioInput.secondary) {
                        EncodedPacket sample = (EncodedPacket) value;
                        // Samples must be strictly increasing. Because last starts at -1, a first
                        // sample at time 0 is accepted.
                        if (sample.presentationTimeUs <= last) throw new IOException("AAC samples are not strictly monotonic");
                        last = sample.presentationTimeUs;
                        MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
                        // Write a duplicate so the shared sample buffer keeps its position.
                        audioInfo.set(0, sample.buffer.remaining(), sample.presentationTimeUs, sample.flags);
                        muxer.writeSampleData(audioTrack, sample.buffer.duplicate(), audioInfo);
                    }
                }
                continue;
            }
            // Other negative status codes carry no buffer and are skipped.
            if (output < 0) continue;
            ByteBuffer encoded = codec.getOutputBuffer(output);
            try {
                // Codec config buffers and empty buffers are not written and not counted. The
                // codec-specific data is already in the output format passed to addTrack.
                if (encoded != null && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    if (!formatSeen || videoTrack < 0) throw new IOException("H.264 sample arrived before its output format");
                    // lastPresentationUs starts at -1, so a first sample at time 0 passes this
                    // check.
                    if (info.presentationTimeUs <= lastPresentationUs)
                        throw new IOException("H.264 encoder returned non-monotonic PTS");
                    encoded.position(info.offset);
                    encoded.limit(info.offset + info.size);
                    MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
                    videoInfo.set(0, info.size, info.presentationTimeUs, info.flags);
                    muxer.writeSampleData(videoTrack, encoded, videoInfo);
                    lastPresentationUs = info.presentationTimeUs;
                        // The key-frame flag of every written sample goes to the cadence
                        // validator, which may reject the sequence.
                        gopTracker.validateFrame((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
                    // Only real video samples are counted. finish() compares this count with
                    // settings.frameCount.
                    sampleCount++;
                }
            } finally { codec.releaseOutputBuffer(output, false); }
            // The end-of-stream flag is checked even on an empty buffer, which is not counted as a
            // sample.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                endOfStream = true;
                return;
            }
        }
    }

    // Signals end of stream, drains the encoder, finalizes the MP4 and releases everything.
    public final void finish() throws IOException, CancelledException {
        guard.throwIfCancelled();
        // Ready output is drained before signalling end of input on the surface path.
        if (encoderInfo.surface) {
            drainEncoder(false);
            // The Surface input path signals EOS without queueing a byte buffer.
            codec.signalEndOfInputStream();
        } else {
            // This uses the same wait-and-drain retry as writeFrame, up to 101 waits of 100 ms.
            // Cancellation is checked inside drainEncoder.
            int inputIndex = -1;
            for (int retry = 0; inputIndex < 0; retry++) {
                inputIndex = codec.dequeueInputBuffer(100_000);
                if (inputIndex < 0) {
                    drainEncoder(false);
                    if (retry >= 100) throw new IOException("Unable to signal H.264 end of stream");
                }
            }
            // End of stream is stamped at the time of frame index settings.frameCount, one frame past
            // the last one written.
            long timeUs = settings.timestampOf(settings.frameCount);
            // A zero-length buffer with the end-of-stream flag closes the byte-buffer input path.
            codec.queueInputBuffer(inputIndex, 0, 0, timeUs,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        // Drain all pending output before MediaMuxer.stop finalizes the MP4.
        drainEncoder(true);
        // A dropped or extra frame makes the count differ from settings.frameCount, and the file is
        // then rejected before it is finalized.
        if (!formatSeen || !endOfStream || sampleCount != settings.frameCount)
            throw new IOException("H.264 encoder produced an incomplete frame sequence");
        // stop writes the MP4 trailer. If any check above throws, stop and release are skipped
        // here, and the resources stay open until release() is called.
        muxer.stop();
        finished = true;
        release();
    }

    // Idempotent release of the EGL bridge, input surface, encoder and muxer.
    public final void release() throws IOException {
        // The first failure is kept and later ones are added to it as suppressed, so every
        // resource still gets a release attempt.
        Throwable failure = null;
        if (!released) {
            // The flag is set before closing anything, so a throwing close is not retried. A later
            // call does nothing and throws nothing.
            released = true;
            if (surfaceBridge != null) {
                try { surfaceBridge.close(); } catch (Throwable t) { failure = t; }
            }
            if (inputSurface != null) {
                try { inputSurface.release(); } catch (Throwable t) { if (failure == null) failure = t; else failure.addSuppressed(t); }
            }
            // IllegalStateException from stop is ignored. Any other Throwable becomes the failure,
            // replacing one recorded earlier.
            try { codec.stop(); } catch (IllegalStateException ignored) {
            } catch (Throwable t) { failure = t; }
            try { codec.release(); } catch (Throwable t) { if (failure == null) failure = t; else failure.addSuppressed(t); }
            try { muxer.release(); } catch (Throwable t) { if (failure == null) failure = t; else failure.addSuppressed(t); }
        }
        // All collected failures are reported together, wrapped in one IOException.
        if (failure != null) throw new IOException("Unable to release the ordered-stills writer", failure);
    }

}
