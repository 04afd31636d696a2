package app.camera.device;

import android.media.MediaCodec;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the phone's MP4 muxer (host runs only; registered in robolectric.properties):
 * Robolectric's MediaMuxer appends the raw samples to the file and writes no container. Here the
 * samples are kept per track and stop writes a plain MP4: ftyp, mdat with the samples, and moov
 * with mvhd (duration in ms) and one trak per added track (tkhd with the video size and the
 * orientation hint as its matrix, mdhd, hdlr, the sample table with avc1/avcC or mp4a/esds from
 * the track's format, per-sample times, sizes and offsets, and the key frames).
 */
@Implements(MediaMuxer.class)
public class InputMuxerShadow extends ShadowMediaMuxer {
    private static final Map<Long, Movie> MOVIES = new ConcurrentHashMap<>();

    /** The tracks and samples of one muxer, written out at stop. */
    static final class Movie {
        final List<Track> tracks = new ArrayList<>();
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        int rotation;
    }

    static final class Track {
        final Map<String, Object> format = new HashMap<>();
        final List<long[]> samples = new ArrayList<>(); // {offset in data, size, pts us, flags}
    }

    /**
     * Whatever the format argument names, stop writes an MP4 file here, while the platform's muxer
     * also writes WebM, 3GP and its other formats; this shadow also puts nothing of its own into
     * the file before stop, where the platform's muxer writes samples as they come.
     */
    @Implementation
    protected static long nativeSetup(FileDescriptor fd, int format) throws IOException {
        long handle = ShadowMediaMuxer.nativeSetup(fd, format);
        MOVIES.put(handle, new Movie());
        return handle;
    }

    @Implementation
    protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
        int index = ShadowMediaMuxer.nativeAddTrack(handle, keys, values);
        Movie movie = MOVIES.get(handle);
        synchronized (movie) {
            Track track = new Track();
            for (int i = 0; i < keys.length; i++) track.format.put(keys[i], values[i]);
            movie.tracks.add(track);
        }
        return index;
    }

    @Implementation
    protected static void nativeSetOrientationHint(long handle, int degrees) {
        Movie movie = MOVIES.get(handle);
        if (movie != null) movie.rotation = degrees;
    }

    @Implementation
    protected static void nativeWriteSampleData(long handle, int trackIndex, ByteBuffer buffer, int offset, int size,
                                                long presentationTimeUs, int flags) {
        Movie movie = MOVIES.get(handle);
        synchronized (movie) {
            byte[] bytes = new byte[size];
            for (int i = 0; i < size; i++) bytes[i] = buffer.get(offset + i);
            movie.tracks.get(trackIndex).samples.add(new long[] {movie.data.size(), size, presentationTimeUs, flags});
            movie.data.write(bytes, 0, size);
        }
    }

    @Implementation
    protected static void nativeStop(long handle) {
        Movie movie = MOVIES.remove(handle);
        if (movie != null) {
            FileOutputStream out = ReflectionHelpers.callStaticMethod(ShadowMediaMuxer.class, "getStream",
                    ReflectionHelpers.ClassParameter.from(long.class, handle));
            try {
                synchronized (movie) {
                    out.write(write(movie));
                }
            } catch (IOException e) {
                throw new IllegalStateException("Unable to write the MP4 file", e);
            }
        }
        ShadowMediaMuxer.nativeStop(handle);
    }

    @Resetter
    public static void reset() {
        MOVIES.clear();
    }

    private static final int MOVIE_SCALE = 1000;

    static byte[] write(Movie movie) {
        Box file = new Box();
        file.box("ftyp", b -> b.text("isom").u32(512).text("isom").text("iso2").text("avc1").text("mp41"));
        long dataStart = file.size() + 8;
        file.u32(8 + movie.data.size()).text("mdat").bytes(movie.data.toByteArray());
        long[] durations = new long[movie.tracks.size()];
        for (int t = 0; t < durations.length; t++) {
            Track track = movie.tracks.get(t);
            durations[t] = scale(span(track), 1_000_000L, MOVIE_SCALE);
        }
        long movieDuration = 0;
        for (long d : durations) movieDuration = Math.max(movieDuration, d);
        final long total = movieDuration;
        file.box("moov", moov -> {
            moov.box("mvhd", b -> b.u32(0).u32(0).u32(0).u32(MOVIE_SCALE).u32(total).u32(0x00010000).u16(0x0100)
                    .zeros(10).matrix(0).zeros(24).u32(movie.tracks.size() + 1));
            for (int t = 0; t < movie.tracks.size(); t++) {
                trak(moov, movie, t, durations[t], dataStart);
            }
        });
        return file.toByteArray();
    }

    private static void trak(Box moov, Movie movie, int t, long duration, long dataStart) {
        Track track = movie.tracks.get(t);
        String mime = String.valueOf(track.format.get("mime"));
        boolean video = mime.startsWith("video/");
        int width = number(track.format, "width", 0);
        int height = number(track.format, "height", 0);
        int sampleRate = number(track.format, "sample-rate", 44100);
        int timescale = video ? 90_000 : sampleRate;
        List<long[]> samples = track.samples;
        moov.box("trak", trak -> {
            trak.box("tkhd", b -> b.u32(3).u32(0).u32(0).u32(t + 1).u32(0).u32(duration).zeros(8)
                    .u16(0).u16(video ? 0 : 1).u16(video ? 0 : 0x0100).u16(0).matrix(video ? movie.rotation : 0)
                    .u32((long) width << 16).u32((long) height << 16));
            trak.box("mdia", mdia -> {
                mdia.box("mdhd", b -> b.u32(0).u32(0).u32(0).u32(timescale)
                        .u32(scale(span(track), 1_000_000L, timescale)).u16(0x55C4).u16(0));
                mdia.box("hdlr", b -> b.u32(0).u32(0).text(video ? "vide" : "soun").zeros(12)
                        .bytes((video ? "VideoHandle\0" : "SoundHandle\0").getBytes(StandardCharsets.US_ASCII)));
                mdia.box("minf", minf -> {
                    if (video) {
                        minf.box("vmhd", b -> b.u32(1).zeros(8));
                    } else {
                        minf.box("smhd", b -> b.u32(0).u32(0));
                    }
                    minf.box("dinf", dinf -> dinf.box("dref", b -> b.u32(0).u32(1).box("url ", u -> u.u32(1))));
                    minf.box("stbl", stbl -> {
                        stbl.box("stsd", b -> {
                            b.u32(0).u32(1);
                            if (video) {
                                sampleEntryVideo(b, mime, width, height, track.format);
                            } else {
                                sampleEntryAudio(b, sampleRate, number(track.format, "channel-count", 1), track.format);
                            }
                        });
                        stbl.box("stts", b -> {
                            b.u32(0).u32(samples.size());
                            for (int i = 0; i < samples.size(); i++) {
                                b.u32(1).u32(scale(delta(samples, i), 1_000_000L, timescale));
                            }
                        });
                        if (video) {
                            List<Integer> keys = new ArrayList<>();
                            for (int i = 0; i < samples.size(); i++) {
                                if ((samples.get(i)[3] & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) keys.add(i + 1);
                            }
                            stbl.box("stss", b -> {
                                b.u32(0).u32(keys.size());
                                for (int k : keys) b.u32(k);
                            });
                        }
                        stbl.box("stsc", b -> b.u32(0).u32(1).u32(1).u32(1).u32(1));
                        stbl.box("stsz", b -> {
                            b.u32(0).u32(0).u32(samples.size());
                            for (long[] s : samples) b.u32(s[1]);
                        });
                        stbl.box("stco", b -> {
                            b.u32(0).u32(samples.size());
                            for (long[] s : samples) b.u32(dataStart + s[0]);
                        });
                    });
                });
            });
        });
    }

    private static void sampleEntryVideo(Box stsd, String mime, int width, int height, Map<String, Object> format) {
        boolean avc = mime.equals("video/avc");
        // Video other than AVC gets a bare mp4v entry with no decoder configuration, where the
        // platform's muxer writes HEVC as hvc1 with its hvcC box.
        stsd.box(avc ? "avc1" : "mp4v", b -> {
            b.zeros(6).u16(1).zeros(16).u16(width).u16(height).u32(0x00480000).u32(0x00480000).u32(0).u16(1)
                    .zeros(32).u16(0x18).u16(0xFFFF);
            if (avc) {
                byte[] sps = parameterSet(format.get("csd-0"));
                byte[] pps = parameterSet(format.get("csd-1"));
                b.box("avcC", c -> {
                    c.u8(1).u8(sps.length > 3 ? sps[1] : 66).u8(sps.length > 3 ? sps[2] : 0)
                            .u8(sps.length > 3 ? sps[3] : 31).u8(0xFF);
                    c.u8(0xE0 | (sps.length > 0 ? 1 : 0));
                    if (sps.length > 0) c.u16(sps.length).bytes(sps);
                    c.u8(pps.length > 0 ? 1 : 0);
                    if (pps.length > 0) c.u16(pps.length).bytes(pps);
                });
            }
        });
    }

    private static void sampleEntryAudio(Box stsd, int sampleRate, int channels, Map<String, Object> format) {
        byte[] config = parameterSet(format.get("csd-0"));
        if (config.length == 0) {
            // AudioSpecificConfig: AAC LC (2), the sampling frequency index, the channel count.
            int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
            int index = 4;
            for (int i = 0; i < rates.length; i++) if (rates[i] == sampleRate) index = i;
            config = new byte[] {(byte) ((2 << 3) | (index >> 1)), (byte) (((index & 1) << 7) | (channels << 3))};
        }
        byte[] specific = config;
        int bitrate = number(format, "bitrate", 128_000);
        stsd.box("mp4a", b -> {
            b.zeros(6).u16(1).zeros(8).u16(channels).u16(16).u16(0).u16(0).u32((long) sampleRate << 16);
            b.box("esds", e -> {
                e.u32(0);
                e.u8(0x03).u8(23 + specific.length).u16(0).u8(0);
                e.u8(0x04).u8(15 + specific.length).u8(0x40).u8(0x15).u8(0).u16(0).u32(bitrate).u32(bitrate);
                e.u8(0x05).u8(specific.length).bytes(specific);
                e.u8(0x06).u8(1).u8(0x02);
            });
        });
    }

    /** A parameter set from a codec-specific-data buffer, without its Annex B start code. */
    private static byte[] parameterSet(Object value) {
        if (!(value instanceof ByteBuffer)) return new byte[0];
        ByteBuffer buffer = ((ByteBuffer) value).duplicate();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        int skip = 0;
        if (bytes.length >= 4 && bytes[0] == 0 && bytes[1] == 0 && bytes[2] == 0 && bytes[3] == 1) skip = 4;
        else if (bytes.length >= 3 && bytes[0] == 0 && bytes[1] == 0 && bytes[2] == 1) skip = 3;
        byte[] set = new byte[bytes.length - skip];
        System.arraycopy(bytes, skip, set, 0, set.length);
        return set;
    }

    /** The time from sample i to the next; the last sample lasts as long as the one before it. */
    private static long delta(List<long[]> samples, int i) {
        if (i + 1 < samples.size()) return Math.max(0L, samples.get(i + 1)[2] - samples.get(i)[2]);
        return i > 0 ? delta(samples, i - 1) : 0L;
    }

    /** The track's length in microseconds: the sum of its sample times. */
    private static long span(Track track) {
        long sum = 0;
        for (int i = 0; i < track.samples.size(); i++) sum += delta(track.samples, i);
        return sum;
    }

    private static long scale(long value, long from, long to) {
        return value * to / from;
    }

    private static int number(Map<String, Object> format, String key, int fallback) {
        Object value = format.get(key);
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    /** Big-endian box writer. */
    static final class Box extends ByteArrayOutputStream {
        interface Body {
            void write(Box box);
        }

        Box box(String type, Body body) {
            Box inner = new Box();
            body.write(inner);
            u32(8 + inner.size()).text(type);
            inner.writeTo(this);
            return this;
        }

        Box u8(int v) {
            write(v);
            return this;
        }

        Box u16(int v) {
            return u8(v >> 8).u8(v);
        }

        Box u32(long v) {
            return u16((int) (v >> 16) & 0xFFFF).u16((int) v & 0xFFFF);
        }

        Box text(String fourcc) {
            return bytes(fourcc.getBytes(StandardCharsets.US_ASCII));
        }

        Box bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }

        Box zeros(int n) {
            return bytes(new byte[n]);
        }

        /** The 3x3 transformation matrix (16.16, with 2.30 for the last column) for a rotation. */
        Box matrix(int degrees) {
            int c = 0x00010000;
            int[] m;
            switch (((degrees % 360) + 360) % 360) {
                case 90: m = new int[] {0, c, 0, -c, 0, 0}; break;
                case 180: m = new int[] {-c, 0, 0, 0, -c, 0}; break;
                case 270: m = new int[] {0, -c, 0, c, 0, 0}; break;
                default: m = new int[] {c, 0, 0, 0, c, 0}; break;
            }
            return u32(m[0]).u32(m[1]).u32(m[2]).u32(m[3]).u32(m[4]).u32(m[5]).u32(0).u32(0).u32(0x40000000);
        }

        private void writeTo(Box other) {
            other.write(buf, 0, count);
        }
    }
}
