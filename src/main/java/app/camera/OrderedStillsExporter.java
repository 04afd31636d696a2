/*
 * Turns a list of still photos into one .mp4 video in the app cache, with two modes. In the
 * instant mode each photo is filtered once and the frame is repeated. In the slide mode each plan
 * step renders one frame, and a mono 44.1 kHz AAC soundtrack is mixed from MP3 assets. exportVideo
 * is the entry point: it checks the frozen recipe and preflight, decodes audio only for slide
 * mode, streams filtered frames into a StillsVideoWriter that writes a temporary file, and then
 * renames that file to the final one. Decoded clips live in a static cache guarded by LOCK and are
 * shared by every exporter instance. Cancellation is polled through throwIfCancelled. Progress
 * goes to config.applySliderValue: 0.03–0.10 during audio decoding and 0.15–0.90 during frame
 * rendering.
 */
package app.camera;

import app.camera.core.WorkflowHolder;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioFormat;
import android.media.ExifInterface;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import app.codec.EncoderChoice;
import app.recipe.RecipeSnapshot;
import imaging.ComponentState;
import util.CoordinateMapper;

import com.mm.camera.OrderedStillsWorkflowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Exporta las fotos ordenadas como un unico MP4/H.264 (BT.709); Slide Story añade audio AAC.
 * Todo el trabajo es sincronico.
 **/
public final class OrderedStillsExporter {
    /** Orden y nombres exactos de Resources/Audio/SlideStory en el bundle. */
    public static final String[] SOUND_NAMES = {
            "sound_slidep_bg", "sound_slidep_click", "sound_slidep_click2",
            "sound_slidep_click3", "sound_slidep_end"
    };
    /**
     * Monitor for every read and write of cachedAudio, which is static and can be reached from
     * exporters on different threads.
     */
    public static final Object LOCK = new Object();
    /** Caché estática: el audio decodificado sobrevive entre exportaciones. */
    public static final HashMap<String, PcmClip> cachedAudio = new HashMap<>();
    /**
     * Setting cancelled only takes effect at the next throwIfCancelled poll, which runs between
     * chunks, codec loop iterations and frames, so work already in a codec call finishes first.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false); public final Context context;
    /**
     * Keeps only the application context, which is used for the assets, the cache directory and
     * the filter pipeline.
     */
    public OrderedStillsExporter(OrderedStillsWorkflowActivity activity) { context = activity.getApplicationContext(); }

    /** Coeficientes BT.709 de rango limitado en punto fijo de 8 bits. */
    public static int rgbToU(int red, int green, int blue) {
        // Shifting right by 8 divides by 256, and the +128 rounds to the nearest value. The clamp
        // keeps the result in 0..255. For white (255,255,255) the sum is -255+128 = -127, which
        // shifts to -1, so U = 127.
        return Math.max(0, Math.min(255, 128 + (
                (112 * blue - 26 * red - 87 * green + 128) >> 8)));
    }

    public static int rgbToV(int red, int green, int blue) {
        // The weights sum to zero, so any grey gives (0+128)>>8 = 0 and V = 128. Pure red
        // (255,0,0) gives (28560+128)>>8 = 112, so V = 240.
        return Math.max(0, Math.min(255, 128 + (
                (112 * red - 102 * green - 10 * blue + 128) >> 8)));
    }

    public static void deleteFile(File f) {
        // When the delete fails, the file is queued for deletion at VM exit instead of throwing,
        // so the cleanup paths never replace the original error.
        if (f.exists() && !f.delete()) f.deleteOnExit();
    }

    /** Convierte PCM16 little-endian intercalado a mono; el estéreo se promedia. */
    public static short[] pcmBytesToShorts(byte[] data, int channels) throws IOException {
        // Each frame is 2 bytes per channel, so stereo frames are 4 bytes. Callers pass 1 or 2
        // channels.
        int stride = channels * 2;
        // Empty input or a partial trailing frame is rejected. For example, 6 bytes of stereo
        // leaves a 2-byte remainder and throws.
        if (data.length < stride || data.length % stride != 0) {
            throw new IOException("Decoded Slide Story PCM is truncated");
        }
        short[] result = new short[data.length / stride];
        for (int frame = 0; frame < result.length; frame++) {
            int offset = frame * stride;
            // The low byte is masked to unsigned, while the high byte keeps its sign when shifted.
            // Bytes 0x34, 0xF2 therefore become 0xF234 = -3532.
            short left = (short) ((data[offset] & 0xff) | (data[offset + 1] << 8));
            if (channels == 1) result[frame] = left;
            else {
                short right = (short) ((data[offset + 2] & 0xff) | (data[offset + 3] << 8));
                // The two samples are added as ints, so there is no overflow before the division.
                // Averaging 32767 and 32767 stays 32767.
                result[frame] = (short) ((left + right) / 2);
            }
        }
        return result;
    }

    /**
     * Elige el encoder AVC con mejor puntuación: hardware antes que software y entrada Surface
     * antes que YUV420 planar, semiplanar o flexible.
     */
    public static EncoderChoice selectAvcEncoder(int width, int height, int frameRate, int bitRate)
            throws IOException {
        // Only REGULAR_CODECS are scanned, and every encoder that lists video/avc is scored. The
        // lowest score seen so far wins.
        MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        EncoderChoice best = null;
        int bestScore = Integer.MAX_VALUE;
        for (MediaCodecInfo info : infos) {
            if (!info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                // Only the first AVC entry of a codec is examined. Every path below ends in break,
                // so the inner loop exits and the next codec is tried.
                if (!MediaFormat.MIMETYPE_VIDEO_AVC.equalsIgnoreCase(type)) continue;
                MediaCodecInfo.CodecCapabilities capabilities;
                try {
                    capabilities = info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    MediaCodecInfo.VideoCapabilities video = capabilities.getVideoCapabilities();
                    if (video == null || !video.isSizeSupported(width, height)
                            || !video.areSizeAndRateSupported(width, height, frameRate)) {
                        // If a codec rejects the size, the size and frame rate together, or the
                        // bit rate, it is skipped entirely rather than scored.
                        break;
                    }
                    if (!video.getBitrateRange().contains(bitRate)) {
                        break;
                    }
                } catch (RuntimeException error) {
                    // A codec whose capability query throws is treated like an unsupported one and
                    // skipped.
                    break;
                }
                boolean hardware;
                // From API 29 the platform flag is used. Older releases fall back to name prefixes
                // and substrings that mark the known software implementations.
                if (Build.VERSION.SDK_INT >= 29) {
                    hardware = info.isHardwareAccelerated();
                } else {
                    String codecName = info.getName().toLowerCase(Locale.US);
                    hardware = !codecName.startsWith("omx.google.") && !codecName.startsWith("c2.android.")
                            && !codecName.startsWith("c2.google.") && !codecName.contains("software")
                            && !codecName.contains("sw.encoder");
                }
                for (int colorFormat : capabilities.colorFormats) {
                    boolean surface = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
                    /* 1 = planar, 2 = semiplanar, 3 = flexible, 0 = no admitido. */
                    int layout;
                    if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                        layout = 1;
                    } else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                        layout = 2;
                    } else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) {
                        layout = 3;
                    } else {
                        layout = 0;
                    }
                    // Color formats that are neither Surface nor one of the three YUV420 layouts
                    // cannot be fed by this exporter, so they get no score.
                    if (!surface && layout == 0) continue;
                    // The tiers are: 0 for hardware with Surface, 1 for hardware with YUV, 2 for
                    // software with Surface, and 3 for software with YUV.
                    int tier = hardware && surface ? 0 : hardware ? 1 : surface ? 2 : 3;
                    int inputRank = surface || layout == 1 ? 0 : layout == 2 ? 1 : 2;
                    // Scores combine the tier and the input layout. Hardware with Surface scores
                    // 0, hardware planar 10, hardware semiplanar 11, hardware flexible 12,
                    // software Surface 20, and software flexible 32.
                    int score = tier * 10 + inputRank;
                    // The comparison is strict, so on a tie the codec or color format that appears
                    // earlier in the list keeps its place.
                    if (score < bestScore) {
                        best = new EncoderChoice(info.getName(), colorFormat, layout, surface, hardware);
                        bestScore = score;
                    }
                }
                break;
            }
        }
        // The method throws only if no codec produced any scored format. The message carries the
        // requested size, rate and bit rate.
        if (best == null) {
            throw new IOException("No AVC encoder exposes Surface or supported YUV420 input for " + width + "x"
                    + height + "@" + frameRate + " at " + bitRate + " bps");
        }
        return best;
    }

    public static int rgbToY(int red, int green, int blue) {
        // For white, (220*255+128)>>8 = 219, so Y = 235. For black, Y = 16. This is the
        // limited-range luma span.
        return Math.max(0, Math.min(255, 16 + (
                (47 * red + 157 * green + 16 * blue + 128) >> 8)));
    }

    /**
     * Decodifica una foto con la orientación EXIF aplicada, el lado corto limitado a 1080 px
     * y los píxeles RGBA copiados sin relleno a un buffer directo.
     */
    public static DecodedImage decodeStillBitmap(File file) throws IOException {
        // The first decode reads only the dimensions, so the sample size can be chosen before any
        // pixels are allocated.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        // A result below 1 is the only failure signal taken from the helper. Unreadable dimensions
        // stop the export here.
        int sampleSize = CameraMediaUtils.computeSampleSize(bounds.outWidth, bounds.outHeight, 1080);
        if (sampleSize < 1) {
            throw new IOException("Unable to read staged ordered-still dimensions");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = sampleSize;
        Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (decoded == null) {
            throw new IOException("Unable to decode a staged ordered still");
        }
        // If EXIF cannot be read, ORIENTATION_NORMAL is used and the image is kept exactly as
        // decoded.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            orientation = new ExifInterface(file.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException ignored) {}
        Matrix matrix = new Matrix();
        boolean transform = true;
        // Each case builds the matrix that turns the stored pixels upright. The transpose and
        // transverse cases rotate first and then mirror horizontally.
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1.0f, 1.0f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180.0f);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1.0f, -1.0f);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90.0f);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90.0f);
                break;
            default:
                transform = false;
                break;
        }
        // Filtered createBitmap applies the matrix. Without an EXIF transform, the decoded bitmap
        // is passed through unchanged.
        Bitmap bitmap = transform
                ? Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true)
                : decoded;
        // Recycling happens only when a new bitmap was made, so the bitmap that is returned is
        // never recycled.
        if (bitmap != decoded) decoded.recycle();
        int shortSide = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // Sampling during decode is coarse, so the short side is brought to exactly 1080 here. For
        // a 1440x1920 bitmap the factor 1080/1440 = 0.75 is applied to both sides.
        if (shortSide > 1080) {
            float scale = 1080.0f / shortSide;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, CoordinateMapper.scaledSize(bitmap.getWidth(), scale, 1),
                    CoordinateMapper.scaledSize(bitmap.getHeight(), scale, 1), true);
            if (scaled != bitmap) bitmap.recycle();
            bitmap = scaled;
        }
        // The buffer copy below assumes tightly packed rows of width*4 bytes. Any row padding
        // would skew every row after the first, so such bitmaps are refused.
        if (bitmap.getRowBytes() != bitmap.getWidth() * 4) {
            bitmap.recycle();
            throw new IOException("Ordered-stills bitmap has an unsupported padded RGBA row");
        }
        // multiplyExact throws ArithmeticException instead of wrapping if width*height*4 overflows
        // an int.
        ByteBuffer pixels = ByteBuffer.allocateDirect(Math.multiplyExact(Math.multiplyExact(bitmap.getWidth(),
                bitmap.getHeight()), 4)).order(ByteOrder.nativeOrder());
        // copyPixelsToBuffer advances the buffer position, so it is reset to 0 afterwards and the
        // renderer reads from the first pixel.
        bitmap.copyPixelsToBuffer(pixels);
        ((Buffer) pixels).position(0);
        return new DecodedImage(bitmap, pixels);
    }

    /** Remuestreo lineal a 44,1 kHz. */
    public static short[] resampleToRate(short[] source, int rate) throws IOException {
        if (rate <= 0 || source.length == 0) throw new IOException("Invalid Slide Story PCM sample rate");
        // The output length is the input length scaled by 44100/rate, with a minimum of 1. For
        // example, 48000 samples at 48 kHz become 44100 samples.
        short[] destination = new short[Math.max(1, (int) Math.round(
                source.length * (double) 44100 / rate))];
        for (int index = 0; index < destination.length; index++) {
            // Each output sample maps back to a fractional source position. At 48 kHz, index 1
            // maps to 1.0884, so it takes 91% of sample 1 and 9% of sample 2.
            double position = index * (double) rate / 44100;
            int base = Math.min(source.length - 1, (int) position);
            int next = Math.min(source.length - 1, base + 1);
            // Near the end, base and next are both clamped to the last sample, so reads never pass
            // the array.
            double weight = position - base;
            destination[index] = (short) Math.round(source[base] * (1.0 - weight) + source[next] * weight);
        }
        return destination;
    }

    /** Comprueba que existan los encoders y los assets de audio sin exportar nada. */
    public final KeyValueFlag preflight(StoryMode mode) {
        if (mode == null) {
            return new KeyValueFlag("android_ordered_stills_mode_missing",
                    "Export mode is missing.", false);
        }
        // These values mirror what the video export requests. INST_SS uses 1080 px at 25 fps and 3
        // Mbps, and every other mode uses 1920 px at 30 fps and 16 Mbps, always square.
        final int size = mode == StoryMode.INST_SS ? 1080 : 1920;
        final int frameRate = mode == StoryMode.INST_SS ? 25 : 30;
        final int bitRate = mode == StoryMode.INST_SS ? 3_000_000 : 16_000_000;
        try {
            // The encoder is only looked up, never created. Any failure, including the no-encoder
            // IOException, is turned into a disabled flag with a mode-specific code.
            selectAvcEncoder(size, size, frameRate, bitRate);
        } catch (Exception error) {
            final String code = mode == StoryMode.INST_SS
                    ? "android_instss_offline_encoder_unavailable"
                    : "android_slidep_offline_encoder_unavailable";
            return new KeyValueFlag(code, error.getMessage(), false);
        }
        // Only SLIDE_P needs sound, so the AAC-LC encoder lookup and the asset checks are skipped
        // in the instant mode.
        if (mode == StoryMode.SLIDE_P) {
            try {
                MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
                format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                        MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                format.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
                if (new MediaCodecList(MediaCodecList.REGULAR_CODECS)
                        .findEncoderForFormat(format) == null) {
                    throw new IOException("No AAC-LC encoder is available");
                }
                for (String name : SOUND_NAMES) {
                    // Opening each MP3 is enough to prove it exists, because a missing asset
                    // throws and is reported as audio unavailable. The stream is closed at once.
                    InputStream stream = context.getAssets().open(
                            "CCDCamera/Resources/Audio/SlideStory/" + name + ".mp3");
                    if (stream != null) stream.close();
                }
            } catch (Exception error) {
                return new KeyValueFlag("android_slidep_offline_audio_unavailable",
                        error.getMessage(), false);
            }
        }
        // A null code and null message together with true means every check passed.
        return new KeyValueFlag(null, null, true);
    }

    public final void throwIfCancelled() throws CancelledException {
        // The interrupt status is only read, not cleared, so callers higher up still see the
        // interrupt after the CancelledException.
        if (cancelled.get() || Thread.currentThread().isInterrupted()) {
            throw new CancelledException("Ordered-stills export cancelled");
        }
    }

    public final PcmClip decodeAudioAsset(String name, MediaCodec decoder)
            throws IOException, CancelledException {
        // The asset is copied to a uniquely named cache file so that MediaExtractor can open it by
        // path. The random UUID keeps concurrent decodes from sharing a file.
        File input = new File(context.getCacheDir(), ".mm-slidep-" + UUID.randomUUID() + ".mp3");
        try (InputStream asset = context.getAssets().open(
                "CCDCamera/Resources/Audio/SlideStory/" + name + ".mp3");
             FileOutputStream output = new FileOutputStream(input)) {
            byte[] chunk = new byte[65536];
            while (true) {
                // Cancellation is checked before every 64 KiB chunk, so a cancelled copy stops
                // within one chunk.
                throwIfCancelled();
                int read = asset.read(chunk);
                if (read < 0) break;
                if (read > 0) output.write(chunk, 0, read);
            }
            output.flush();
            // Flushing and syncing make sure all bytes are in the file before the extractor opens
            // it.
            output.getFD().sync();
        } catch (Throwable error) {
            deleteFile(input);
            throw error;
        }
        // From here on, the finally block always releases the extractor and deletes the temporary
        // copy, whether decoding succeeds or fails.
        MediaExtractor extractor = new MediaExtractor();
        boolean started = false;
        try {
            extractor.setDataSource(input.getAbsolutePath());
            int track = -1; MediaFormat inputFormat = null;
            for (int index = 0; index < extractor.getTrackCount(); index++) {
                MediaFormat candidate = extractor.getTrackFormat(index);
                String mime = candidate.getString(MediaFormat.KEY_MIME);
                // The first track with an audio/ MIME type is used, and any later tracks are
                // ignored.
                if (mime != null && mime.startsWith("audio/")) {
                    track = index; inputFormat = candidate; break;
                }
            }
            if (track < 0 || inputFormat == null) {
                throw new IOException("Slide Story MP3 has no audio track");
            }
            extractor.selectTrack(track);
            if (!MediaFormat.MIMETYPE_AUDIO_MPEG.equalsIgnoreCase(
                    inputFormat.getString(MediaFormat.KEY_MIME))) {
                throw new IOException("Slide Story audio asset is not MPEG audio");
            }
            // The caller owns the decoder and reuses it across assets. started records that stop
            // must run in finally, which returns it to a state that can be configured again for
            // the next asset.
            decoder.configure(inputFormat, null, null, 0); decoder.start(); started = true;
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            MediaFormat outputFormat = null; boolean inputDone = false, outputDone = false;
            int idle = 0;
            while (!outputDone) {
                throwIfCancelled();
                if (!inputDone) {
                    // Waiting up to 100 ms for an input slot keeps the loop responsive to
                    // cancellation.
                    int inputIndex = decoder.dequeueInputBuffer(100_000);
                    if (inputIndex >= 0) {
                        ByteBuffer buffer = decoder.getInputBuffer(inputIndex);
                        if (buffer == null) throw new IOException("Audio decoder returned no input buffer");
                        ((Buffer) buffer).clear(); int size = extractor.readSampleData(buffer, 0);
                        // A negative read means the extractor is exhausted. An empty buffer
                        // flagged END_OF_STREAM tells the decoder to drain.
                        if (size < 0) {
                            decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(inputIndex, 0, size,
                                    Math.max(0, extractor.getSampleTime()), 0);
                            extractor.advance();
                        }
                    }
                }
                // Input and output are interleaved in one loop, so a full output queue cannot
                // stall input.
                int output = decoder.dequeueOutputBuffer(info, 100_000);
                if (output == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // idle counts consecutive empty polls. More than 100 in a row, at least 10 s
                    // of 100 ms waits, aborts the decode.
                    if (++idle > 100) throw new IOException("Audio decoder timed out");
                } else if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // A second format change mid-stream would make the collected PCM inconsistent,
                    // so it is an error.
                    if (outputFormat != null) throw new IOException("Audio decoder changed format twice");
                    outputFormat = decoder.getOutputFormat(); idle = 0;
                } else if (output >= 0) {
                    ByteBuffer outputBuffer = decoder.getOutputBuffer(output);
                    try {
                        if (outputBuffer != null && info.size > 0) {
                            ((Buffer) outputBuffer).position(info.offset);
                            ((Buffer) outputBuffer).limit(info.offset + info.size);
                            // Only the valid range from info.offset to info.offset + info.size is
                            // copied before the buffer is handed back.
                            byte[] bytes = new byte[info.size]; outputBuffer.get(bytes); pcm.write(bytes);
                        }
                    } finally {
                        decoder.releaseOutputBuffer(output, false);
                    }
                    // The loop ends when the decoder echoes END_OF_STREAM on an output buffer.
                    // That buffer's data is collected first.
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0; idle = 0;
                } else {
                    idle = 0;
                }
            }
            // If the decoder never announced a format change, the current output format is read
            // instead.
            if (outputFormat == null) outputFormat = decoder.getOutputFormat();
            int rate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // A missing PCM encoding key is taken as 16-bit, which is what pcmBytesToShorts
            // requires.
            int encoding = outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)
                    ? outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
                    : AudioFormat.ENCODING_PCM_16BIT;
            if (encoding != AudioFormat.ENCODING_PCM_16BIT || channels < 1 || channels > 2) {
                throw new IOException("Slide Story MP3 decoder returned unsupported PCM layout");
            }
            // Every clip ends up mono at 44100 Hz, which is the layout the AAC encoder is
            // configured for in decodeSlideAudio.
            short[] samples = pcmBytesToShorts(pcm.toByteArray(), channels);
            if (rate != 44_100) {
                samples = resampleToRate(samples, rate);
            }
            return new PcmClip(samples);
        } finally {
            if (started) {
                try { decoder.stop(); } catch (IllegalStateException ignored) {}
            }
            extractor.release();
            deleteFile(input);
        }
    }

    public final File exportVideo(ProSlideConfig config) throws Exception {
        // start feeds the totalMs figure logged at the end.
        throwIfCancelled(); long start = SystemClock.elapsedRealtime();
        RecipeSnapshot recipe = RecipeSnapshot.from(config);
        String workflow = config.type == StoryMode.INST_SS ? "instss" : "slidep";
        // The frozen recipe's label must be "instss" for INST_SS and "slidep" for every other
        // type. Otherwise the export stops before any file is touched.
        if (!workflow.equals(config.label)) {
            throw new IOException("Frozen recipe does not match the ordered-stills workflow");
        }
        /* Vuelve a comprobar encoders y assets antes de exportar. */
        KeyValueFlag capability = preflight(config.type);
        // The preflight result travels inside CameraException, so its code and message reach the
        // caller.
        if (!capability.enabled) {
            throw new CameraException(capability);
        }
        File exportRoot = new File(context.getCacheDir(), "mm-ordered-stills-exports");
        if (!exportRoot.isDirectory() && !exportRoot.mkdirs()) {
            throw new IOException("Unable to create the ordered-stills export directory");
        }
        // Before a new export, .tmp and .mp4 files older than 24 hours are removed from the export
        // folder. Directories and other names are left alone.
        File[] staleFiles = exportRoot.listFiles();
        if (staleFiles != null) {
            long staleBefore = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
            for (File stale : staleFiles) {
                if (stale.isFile() && stale.lastModified() < staleBefore
                        && (stale.getName().endsWith(".tmp") || stale.getName().endsWith(".mp4"))) {
                    deleteFile(stale);
                }
            }
        }
        String uuid = UUID.randomUUID().toString();
        // The temporary file sits in the same directory with a leading dot. The rename below
        // therefore stays on one filesystem, and a half-written file is never named like a final
        // one.
        File temporaryFile = new File(exportRoot, "." + uuid + ".mp4.tmp");
        File finalFile = new File(exportRoot, uuid + ".mp4");
        deleteFile(temporaryFile);
        deleteFile(finalFile);
        StillsVideoWriter writer = null;
        try {
            long audioStart = SystemClock.elapsedRealtime();
            // Audio is fully encoded before the writer exists, so the writer receives the finished
            // AAC packets when it is constructed.
            PromptState audio = config.type == StoryMode.SLIDE_P
                    ? decodeSlideAudio(config, recipe) : null;
            long audioEnd = SystemClock.elapsedRealtime();
            throwIfCancelled();
            writer = new StillsVideoWriter(this, recipe, temporaryFile, audio);
            long filterStart = SystemClock.elapsedRealtime();
            if (config.type == StoryMode.INST_SS) renderInstantStory(config, recipe, writer);
            else renderSlideStory(config, recipe, writer);
            // Setting writer to null after finish keeps the catch block from releasing a writer
            // that already completed.
            writer.finish(); writer = null;
            throwIfCancelled();
            try {
                // The final name appears only after finish succeeds and one last cancellation
                // check passes, so a cancelled export never leaves a final file.
                Os.rename(temporaryFile.getAbsolutePath(), finalFile.getAbsolutePath());
            } catch (ErrnoException exception) {
                throw new IOException("Unable to commit the ordered-stills MP4", exception); }
            // filterAndVideoMs runs from the start of rendering to after the rename, so it
            // includes finishing the writer.
            long end = SystemClock.elapsedRealtime();
            Log.i("MMOrderedStills",
                    "requestedContainer=mov appliedContainer=mp4 "
                            + "reason=android_media_muxer_mp4_only codec=h264 mime=video/mp4");
            Log.i("MMOrderedStills", "mode=" + config.type.name() + " frames=" + recipe.frameCount
                    + " audioMs=" + (audioEnd - audioStart)
                    + " filterAndVideoMs=" + (end - filterStart)
                    + " totalMs=" + (end - start));
            return finalFile;
        } catch (Throwable error) {
            // Failure cleanup releases the writer only if it was created and not yet finished. A
            // release error is logged so that it does not hide the original error.
            if (writer != null) {
                try { writer.release(); } catch (IOException release) {
                    Log.w("MMOrderedStills", "Unable to abort the ordered-stills writer cleanly", release); }
            }
            // Both names are deleted because the failure may happen before or after the rename.
            deleteFile(temporaryFile); deleteFile(finalFile);
            if (error instanceof CancelledException) throw (CancelledException) error;
            // Exceptions are rethrown unchanged. Other throwables, such as Errors, are wrapped in
            // an IOException.
            if (error instanceof Exception) throw (Exception) error;
            throw new IOException("Ordered-stills encoding failed", error);
        }
    }

    public final PromptState decodeSlideAudio(ProSlideConfig config, RecipeSnapshot recipe)
            throws IOException, CancelledException {
        // Audio progress covers 0.03–0.10. For 4 names, the progress after the second clip is
        // 2/4*0.07+0.03 = 0.065.
        config.applySliderValue(0.03);
        HashMap<String, PcmClip> decoded = new HashMap<>(); MediaCodec decoder = null;
        LinkedHashSet<String> names = new LinkedHashSet<>();
        // The background and end sounds come first, then every click named in the recipe. The set
        // collapses duplicates, so each asset is decoded at most once per export.
        names.add("sound_slidep_bg"); names.add("sound_slidep_end");
        for (TimedText click : recipe.clips) names.add(click.text);
        int decodedCount = 0;
        try {
            for (String name : names) {
                throwIfCancelled(); PcmClip clip;
                // The lock is held only for the map access, and decoding runs outside it. Two
                // exports can therefore decode the same name at the same time.
                synchronized (LOCK) { clip = cachedAudio.get(name); }
                if (clip == null) {
                    // One MPEG decoder is created lazily on the first cache miss and reused for
                    // every later miss. The finally block releases it.
                    if (decoder == null) decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_MPEG);
                    clip = decodeAudioAsset(name, decoder);
                    // If another thread cached the name first, its clip is kept and this one is
                    // dropped, so every export sees one instance per name.
                    synchronized (LOCK) {
                        PcmClip previous = cachedAudio.get(name);
                        if (previous == null) cachedAudio.put(name, clip); else clip = previous;
                    }
                }
                decoded.put(name, clip);
                config.applySliderValue((double) ++decodedCount / names.size() * 0.07 + 0.03);
            }
        } finally {
            if (decoder != null) decoder.release();
        }
        WorkflowHolder handlers = new WorkflowHolder(recipe, decoded);
        // This is the ceiling of frameCount*44100/frameRate. At 24 fps, 1 frame gives
        // (44100+23)/24 = 1838 samples, while at 25 or 30 fps the division is exact.
        long sampleCount = (recipe.frameCount * 44_100L + recipe.frameRate - 1L) / recipe.frameRate;
        // AAC packets whose timestamp reaches this end time are dropped below, which trims any
        // padding the encoder adds past the last frame.
        long audioEnd = recipe.timestampOf(recipe.frameCount);
        MediaFormat format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
        // 1024 mono 16-bit samples take 2048 bytes, so the max input size, mixBytes and each input
        // chunk all match.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2048);
        String codec = new MediaCodecList(MediaCodecList.REGULAR_CODECS)
                .findEncoderForFormat(format);
        if (codec == null) throw new IOException("No AAC-LC encoder is available");
        MediaCodec aac = MediaCodec.createByCodecName(codec); MediaFormat outputFormat = null;
        try {
            aac.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); aac.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            ArrayList<EncodedPacket> packets = new ArrayList<>();
            byte[] mixBytes = new byte[2048];
            boolean inputDone = false, outputDone = false; long encoded = 0L; int idle = 0;
            while (!outputDone) {
                throwIfCancelled();
                if (!inputDone) {
                    int input = aac.dequeueInputBuffer(100_000);
                    if (input >= 0) {
                        ByteBuffer buffer = aac.getInputBuffer(input);
                        if (buffer == null) throw new IOException("AAC encoder returned no input buffer");
                        ((Buffer) buffer).clear(); int samples = (int) Math.min(1024L, sampleCount - encoded);
                        // Each full chunk holds 1024 samples. The last chunk holds only what
                        // remains of sampleCount, and the one after it is the END_OF_STREAM
                        // marker.
                        if (samples > 0) {
                            // The holder writes the mix for the given sample range into mixBytes,
                            // and the first samples*2 bytes are queued.
                            handlers.fillMixBuffer(samples, encoded, mixBytes);
                            int bytes = samples * 2; buffer.put(mixBytes, 0, bytes);
                            // Timestamps come from the sample count. Sample 1024 starts at
                            // 1024*1000000/44100 = 23219 µs.
                            aac.queueInputBuffer(input, 0, bytes,
                                    encoded * 1_000_000L / 44100, 0);
                            encoded += samples;
                        } else {
                            // The END_OF_STREAM buffer carries the timestamp just past the last
                            // sample.
                            aac.queueInputBuffer(input, 0, 0, sampleCount * 1_000_000L / 44100,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        }
                    }
                }
                int output = aac.dequeueOutputBuffer(info, 100_000);
                if (output == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // Empty polls count toward the timeout only after all input is queued. While
                    // samples are still being fed, waiting is normal.
                    if (inputDone && ++idle > 100) throw new IOException("AAC encoder timed out");
                } else if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (outputFormat != null) throw new IOException("AAC encoder changed format twice");
                    outputFormat = aac.getOutputFormat(); idle = 0;
                } else if (output >= 0) {
                    ByteBuffer outBuffer = aac.getOutputBuffer(output);
                    try {
                        // Codec-config buffers, empty buffers and packets outside 0 up to audioEnd
                        // are not kept. The config data reaches the writer through outputFormat
                        // instead.
                        if (outBuffer != null && info.size > 0 &&
                                (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 &&
                                info.presentationTimeUs >= 0 && info.presentationTimeUs < audioEnd) {
                            // Each packet is copied into its own direct buffer, because the codec
                            // buffer is reused once it is released below. duplicate keeps the
                            // codec buffer's own position unchanged.
                            ByteBuffer copy = outBuffer.duplicate(); ((Buffer) copy).position(info.offset);
                            ((Buffer) copy).limit(info.offset + info.size);
                            ByteBuffer retained = ByteBuffer.allocateDirect(info.size);
                            retained.put(copy); ((Buffer) retained).flip();
                            packets.add(new EncodedPacket(retained, info.presentationTimeUs, info.flags));
                        }
                    } finally {
                        aac.releaseOutputBuffer(output, false);
                    }
                    // Draining ends when END_OF_STREAM comes back. The idle counter resets on any
                    // output event.
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0; idle = 0;
                } else {
                    idle = 0;
                }
            }
            // Without a format or at least one packet, there is no audio track to mux, so the
            // export fails.
            if (outputFormat == null || packets.isEmpty()) {
                throw new IOException("AAC encoder produced no audio track");
            }
            // Presentation times must rise strictly. A repeated or earlier timestamp stops the
            // export.
            long previousTime = -1L;
            for (EncodedPacket packet : packets) {
                if (packet.presentationTimeUs <= previousTime) {
                    throw new IOException("AAC" + " encoder returned non-monotonic PTS");
                }
                previousTime = packet.presentationTimeUs;
            }
            return new PromptState(outputFormat, packets);
        } finally {
            // stop may throw if the encoder never started. That case is ignored so that release
            // always runs.
            try { aac.stop(); } catch (IllegalStateException ignored) {}
            aac.release();
        }
    }

    /** Renderiza cada foto una vez y repite el cuadro tantas veces como indica la colocación. */
    public final void renderInstantStory(ProSlideConfig config, RecipeSnapshot recipe,
                                         StillsVideoWriter writer) throws IOException, CancelledException {
        // outputIndex is the running frame number across all photos. It drives the timestamps and
        // progress, and the final completeness check.
        int outputIndex = 0;
        PhotoPipeline pipeline = new PhotoPipeline(context, false);
        for (int clipIndex = 0; clipIndex < config.items.size(); clipIndex++) {
            throwIfCancelled();
            // A fresh decode and filter session is opened for each photo at its own size, and both
            // are closed when that photo's frames are written.
            try (DecodedImage source = decodeStillBitmap(((FileBundle) config.items.get(clipIndex)).primaryFile);
                 VideoFilterSession session = pipeline.prepareRender(config.label,
                         source.bitmap.getWidth(), source.bitmap.getHeight(),
                         config.startTime, config.endTime / 1000.0, 0, 0, 0.0,
                         LensAccessory.none(), FilterPresets.findPreset(config.label))) {
                // The placement for each photo comes from config.source. A missing slot stops the
                // export.
                IndexedValue slot = config.source.slotAt(clipIndex);
                if (slot == null) throw new IOException("Instant Story placement is missing");
                // Only slots 1 and 4–7 are set, and the rest stay 0. Slot value and index are
                // packed as unsigned 32-bit numbers, so a value of 0.5 becomes 500.
                long[] parameters = new long[8];
                parameters[1] = source.bitmap.getWidth(); parameters[4] = source.bitmap.getHeight();
                parameters[5] = (int) Math.round(slot.value * 1000.0) & 0xffffffffL;
                parameters[6] = (long) slot.index & 0xffffffffL;
                parameters[7] = 1230197553L;
                // The photo is filtered only once, at the timestamp of its first output frame, and
                // the resulting frame is reused for every repeat.
                ComponentState frame = session.renderFrame(source.pixels, source.bitmap.getWidth(),
                        source.bitmap.getHeight(), clipIndex,
                        recipe.timestampOf(outputIndex) / 1_000_000.0, 0, 0, parameters);
                // The writer is fed only 1080x1080 frames, so any other output size stops the
                // export.
                if (frame.width != 1080 || frame.height != 1080) {
                    throw new IOException("Instant Story FilterCore output is not 1080-square");
                }
                // The repeat count comes from config.source.stepSeconds, and each repeat gets the
                // next timestamp.
                for (int repeat = 0; repeat < config.source.stepSeconds; repeat++) {
                    throwIfCancelled();
                    writer.writeFrame(frame, recipe.timestampOf(outputIndex));
                    outputIndex++;
                    // Frame progress covers 0.15–0.90. With 100 frames, frame 50 reports
                    // 50/100*0.75+0.15 = 0.525.
                    config.applySliderValue((double) outputIndex / recipe.frameCount * 0.75 + 0.15);
                }
            }
        }
        // The number of written frames must equal the recipe's frameCount. For example, placements
        // that add up to 99 frames against a frameCount of 100 throw here.
        if (outputIndex != recipe.frameCount) {
            throw new IOException("Instant Story encoder emitted an incomplete timeline");
        }
    }

    public final void renderSlideStory(ProSlideConfig config, RecipeSnapshot recipe,
                                       StillsVideoWriter writer) throws IOException, CancelledException {
        // Unlike the instant mode, one filter session is shared by all steps. It is opened with a
        // 1x1 size, and each call passes the actual width and height.
        PhotoPipeline pipeline = new PhotoPipeline(context, false);
        /* Píxel negro opaco de 1x1 que sustituye a la foto en los pasos de tipo 5
         * y en los de tipo 2 que repiten la foto del paso de tipo 2 anterior. */
        ByteBuffer replacePixels = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
        replacePixels.put(0, (byte) 0); replacePixels.put(1, (byte) 0);
        replacePixels.put(2, (byte) 0); replacePixels.put(3, (byte) 255);
        ((Buffer) replacePixels).position(0);
        // loadedSource and decodedSource hold at most one decoded photo at a time.
        // lastKindTwoSource remembers the asset of the last kind-2 step that used real pixels.
        int loadedSource = -1; DecodedImage decodedSource = null; int lastKindTwoSource = -1;
        try (VideoFilterSession session = pipeline.prepareRender(config.label, 1, 1,
                config.startTime, config.endTime / 1_000.0, 0, 0, 0.0,
                LensAccessory.none(), FilterPresets.findPreset(config.label))) {
            // Each step yields exactly one frame, placed at the timestamp of its own step.index.
            for (PlanStep step : (java.util.List<PlanStep>) config.options.steps) {
                throwIfCancelled();
                int source = step.assetIndex;
                // A photo is decoded only when the step's asset differs from the one held. Kind-5
                // steps never decode, so consecutive steps on one asset share a single decode.
                if (step.kind != 5 && loadedSource != source) {
                    if (decodedSource != null) decodedSource.close();
                    decodedSource = decodeStillBitmap(((FileBundle) config.items.get(source)).primaryFile);
                    loadedSource = source;
                }
                // For kind-2 steps on assets 3, 3 and 4, the second step gets the replacement
                // pixel and the third decodes asset 4.
                boolean replace = step.kind == 5
                        || (step.kind == 2 && lastKindTwoSource == source);
                ByteBuffer pixels = replace ? replacePixels : decodedSource.pixels;
                int width = replace ? 1 : decodedSource.bitmap.getWidth();
                int height = replace ? 1 : decodedSource.bitmap.getHeight();
                // The remembered asset changes only on a kind-2 step that used real pixels, so
                // repeated kind-2 steps keep pointing at the same asset.
                if (step.kind == 2 && !replace) lastKindTwoSource = source;
                // Only the width slot is filled. The step's kind and asset index travel as
                // separate arguments to renderFrame.
                long[] parameters = new long[8]; parameters[1] = width;
                ComponentState frame = session.renderFrame(pixels, width, height,
                        step.index, recipe.timestampOf(step.index) / 1_000_000.0,
                        step.kind, step.assetIndex, parameters);
                if (frame.width != 1080 || frame.height != 1080) {
                    throw new IOException("Slide Story FilterCore output is not 1080-square");
                }
                // Frames are written in step order, and each timestamp comes from step.index, not
                // from a loop counter.
                writer.writeFrame(frame, recipe.timestampOf(step.index));
                // Slide progress uses the same 0.15–0.90 range, with step.index + 1 counting the
                // frame just written.
                config.applySliderValue(
                        (step.index + 1.0) / recipe.frameCount * 0.75 + 0.15);
            }
        } finally {
            // The last decoded photo is closed here, including when a step throws midway. Earlier
            // photos were closed as they were replaced.
            if (decodedSource != null) decodedSource.close();
        }
    }
}
