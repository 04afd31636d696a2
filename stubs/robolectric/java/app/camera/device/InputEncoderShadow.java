package app.camera.device;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Deflater;

/**
 * Stand-in for the phone's video and audio encoders (host runs only; registered in
 * robolectric.properties, with its nested EGL shadows): Robolectric's MediaCodec gives no input
 * Surface and its buffers hold 512 bytes. Here an encoder configured with COLOR_FormatSurface
 * hands out an input Surface; each eglSwapBuffers on an EGL window surface made from it is one
 * encoded frame, stamped with the time that eglPresentationTimeANDROID set (else the swap time).
 * Each frame becomes one output sample, a length-prefixed NAL unit that records the frame's
 * number and the configured size, flagged as a key frame every KEY_I_FRAME_INTERVAL seconds at
 * KEY_FRAME_RATE. Audio encoders take PCM buffers (up to 64 KiB) and give one deflated sample per
 * buffer. signalEndOfInputStream queues the end-of-stream buffer. Output formats, buffer queues and
 * INFO_OUTPUT_FORMAT_CHANGED are Robolectric's. No pixels are compressed. install() lists it in the
 * phone's MediaCodecList as an AVC and an AAC encoder, which the exports create by name.
 */
@Implements(MediaCodec.class)
public class InputEncoderShadow extends ShadowMediaCodec {
    private static final int BUFFER_SIZE = 64 * 1024;
    /** Input Surfaces handed out, and the encoder that each one feeds. */
    private static final Map<Surface, InputEncoderShadow> INPUTS = Collections.synchronizedMap(new WeakHashMap<>());

    private Surface inputSurface;
    private boolean started;
    private boolean endOfInput;
    private boolean endPending;
    private long frames;
    private long lastPresentationUs = -1L;

    /** The names under which install() lists the stand-in in the phone's MediaCodecList. */
    public static final String AVC_ENCODER = "c2.standin.avc.encoder";
    public static final String AAC_ENCODER = "c2.standin.aac.encoder";

    /**
     * Lists the stand-in as the phone's AVC encoder (Surface or flexible YUV420 input, High profile
     * at level 5.2) and AAC-LC encoder, which the exports choose by name (Robolectric's list is empty).
     */
    public static void install() {
        ShadowMediaCodecList.addCodec(info(AVC_ENCODER, MediaFormat.MIMETYPE_VIDEO_AVC,
                new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible},
                MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, MediaCodecInfo.CodecProfileLevel.AVCLevel52));
        ShadowMediaCodecList.addCodec(info(AAC_ENCODER, MediaFormat.MIMETYPE_AUDIO_AAC, new int[0],
                MediaCodecInfo.CodecProfileLevel.AACObjectLC, 0));
    }

    private static MediaCodecInfo info(String name, String mime, int[] colorFormats, int profile, int level) {
        MediaCodecInfo.CodecProfileLevel profileLevel = new MediaCodecInfo.CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = level;
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true).setIsSoftwareOnly(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true).setColorFormats(colorFormats)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {profileLevel}).build())
                .build();
    }

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        if (encoder && nameIsType || AVC_ENCODER.equals(name) || AAC_ENCODER.equals(name)) {
            boolean audio = name.startsWith("audio/") || AAC_ENCODER.equals(name);
            ShadowMediaCodec.addEncoder(name, new CodecConfig(BUFFER_SIZE, BUFFER_SIZE,
                    audio ? InputEncoderShadow::deflate : (in, out) -> out.put(in)));
        }
        super.__constructor__(name, nameIsType, encoder);
    }

    @Implementation
    protected Surface createInputSurface() {
        synchronized (this) {
            if (number(MediaFormat.KEY_COLOR_FORMAT, 0).intValue() != MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                throw new IllegalStateException("Encoder is not configured for Surface input");
            }
            // Native graphics make no native surface on a SurfaceTexture, so Surface.isValid says
            // false there; the encoder's input is valid until it is released.
            inputSurface = new Surface(new SurfaceTexture(0)) {
                private boolean released;

                @Override
                public boolean isValid() {
                    return !released;
                }

                @Override
                public void release() {
                    released = true;
                    super.release();
                }
            };
            INPUTS.put(inputSurface, this);
            return inputSurface;
        }
    }

    @Implementation
    @Override
    protected void native_start() {
        super.native_start();
        synchronized (this) {
            started = true;
            endOfInput = false;
            endPending = false;
            frames = 0;
            lastPresentationUs = -1L;
        }
    }

    @Implementation
    protected void native_stop() {
        synchronized (this) {
            started = false;
        }
    }

    @Implementation
    protected void native_release() {
        synchronized (this) {
            started = false;
            if (inputSurface != null) INPUTS.remove(inputSurface);
        }
    }

    @Implementation
    protected void signalEndOfInputStream() {
        synchronized (this) {
            if (inputSurface == null) throw new IllegalStateException("Encoder has no input Surface");
            if (!started || endOfInput) return;
            endOfInput = true;
            endPending = true;
            queuePendingEnd();
        }
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
        super.releaseOutputBuffer(index, render);
        queuePendingEnd();
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, long renderTimestampNs) {
        super.releaseOutputBuffer(index, renderTimestampNs);
        queuePendingEnd();
    }

    private synchronized void queuePendingEnd() {
        if (endPending && started) {
            endPending = !queue(new byte[0], Math.max(0L, lastPresentationUs), MediaCodec.BUFFER_FLAG_END_OF_STREAM, 0L);
        }
    }

    /** One frame swapped into the input Surface at presentationNs. */
    synchronized void encodeFrame(long presentationNs) {
        if (!started || endOfInput) return;
        long presentationUs = presentationNs / 1000L;
        int width = number(MediaFormat.KEY_WIDTH, 0).intValue();
        int height = number(MediaFormat.KEY_HEIGHT, 0).intValue();
        float frameRate = number(MediaFormat.KEY_FRAME_RATE, 30).floatValue();
        float keySeconds = number(MediaFormat.KEY_I_FRAME_INTERVAL, 1).floatValue();
        long keyEvery = keySeconds < 0 ? Long.MAX_VALUE : Math.max(1L, Math.round(keySeconds * frameRate));
        boolean key = frames % keyEvery == 0;
        // An H.264 access unit in length-prefixed form: IDR (type 5) or non-IDR (type 1) slice
        // header byte, then the frame number and the encoded size.
        ByteBuffer unit = ByteBuffer.allocate(4 + 1 + 8 + 4);
        unit.putInt(13).put((byte) (key ? 0x65 : 0x41)).putLong(frames).putShort((short) width).putShort((short) height);
        // A full input side drops the frame, as a producer that can't dequeue a buffer does.
        if (queue(unit.array(), presentationUs, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, 100_000L)) {
            frames++;
            lastPresentationUs = presentationUs;
        }
    }

    private boolean queue(byte[] data, long presentationUs, int flags, long timeoutUs) {
        int index = native_dequeueInputBuffer(timeoutUs);
        if (index < 0) return false;
        ByteBuffer input = getBuffer(true, index);
        input.clear();
        input.put(data);
        native_queueInputBuffer(index, 0, data.length, presentationUs, flags);
        return true;
    }

    private Number number(String key, Number fallback) {
        MediaFormat format = getInputFormat();
        return format.containsKey(key) ? format.getNumber(key) : fallback;
    }

    /** The audio encoding: the PCM deflated, nothing for an empty (end-of-stream) buffer. */
    private static void deflate(ByteBuffer in, ByteBuffer out) {
        if (!in.hasRemaining()) return;
        byte[] pcm = new byte[in.remaining()];
        in.get(pcm);
        Deflater deflater = new Deflater();
        deflater.setInput(pcm);
        deflater.finish();
        byte[] chunk = new byte[4096];
        while (!deflater.finished()) out.put(chunk, 0, deflater.deflate(chunk));
        deflater.end();
    }

    @Resetter
    public static void reset() {
        INPUTS.clear();
        Egl.WINDOWS.clear();
        Egl.TIMES.clear();
    }

    /**
     * The EGL side of the encoder input (registered as InputEncoderShadow$Egl): each window surface
     * gets its own handle and remembers its native window, and a swap on a window that is an
     * encoder's input Surface encodes one frame; one on a SurfaceTexture shows the frame on the
     * TextureView that holds it (InputDisplay.frameDrawn).
     */
    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {
        static final Map<Long, Object> WINDOWS = new ConcurrentHashMap<>();
        static final Map<Long, Long> TIMES = new ConcurrentHashMap<>();
        private static final AtomicLong NEXT = new AtomicLong(1000L);

        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
                                                          int[] attributes, int offset) {
            long handle = NEXT.getAndIncrement();
            if (window != null) WINDOWS.put(handle, window);
            return ReflectionHelpers.callConstructor(EGLSurface.class,
                    ReflectionHelpers.ClassParameter.from(long.class, handle));
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            Object window = surface == null ? null : WINDOWS.get(surface.getNativeHandle());
            InputEncoderShadow encoder = window instanceof Surface ? INPUTS.get(window) : null;
            if (encoder != null) {
                Long time = TIMES.remove(surface.getNativeHandle());
                encoder.encodeFrame(time != null ? time : System.nanoTime());
            } else if (window instanceof SurfaceTexture) {
                InputDisplay.frameDrawn((SurfaceTexture) window);
            }
            return true;
        }

        @Implementation
        protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            if (surface != null) {
                WINDOWS.remove(surface.getNativeHandle());
                TIMES.remove(surface.getNativeHandle());
            }
            return true;
        }
    }

    /** eglPresentationTimeANDROID (registered as InputEncoderShadow$EglTime): the next swap's time. */
    @Implements(EGLExt.class)
    public static class EglTime {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
            if (surface == null || !Egl.WINDOWS.containsKey(surface.getNativeHandle())) return false;
            Egl.TIMES.put(surface.getNativeHandle(), timeNs);
            return true;
        }
    }
}
