package app.camera.device;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Stand-in for the phone's video decoder behind VideoView (host runs only; registered in
 * robolectric.properties): Robolectric's VideoView never prepares. Here setVideoURI reads the
 * file's MP4 header (the movie header's duration and time scale, the first visual track's width
 * and height) and then, on the main looper as a player would, calls the prepared listener with
 * that size and duration, or the error listener (MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_UNSUPPORTED)
 * when the file is not a readable MP4. No frames are decoded. Retriever answers the same header
 * to MediaMetadataRetriever.
 */
@Implements(VideoView.class)
public class InputVideoShadow extends ShadowVideoView {
    @RealObject
    VideoView view;

    @Implementation
    @Override
    protected void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        int[] header;
        try (InputStream in = view.getContext().getContentResolver().openInputStream(uri)) {
            header = readHeader(in);
        } catch (IOException | RuntimeException e) {
            header = null;
        }
        final int[] info = header;
        new Handler(Looper.getMainLooper()).post(() -> {
            MediaPlayer player = new MediaPlayer();
            if (info == null) {
                MediaPlayer.OnErrorListener error = getOnErrorListener();
                if (error != null) {
                    error.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
                }
                return;
            }
            Object shadowPlayer = Shadow.extract(player);
            ReflectionHelpers.setField(shadowPlayer, "videoWidth", info[1]);
            ReflectionHelpers.setField(shadowPlayer, "videoHeight", info[2]);
            setDuration(info[0]);
            MediaPlayer.OnPreparedListener prepared = getOnPreparedListener();
            if (prepared != null) {
                prepared.onPrepared(player);
            }
        });
    }

    /**
     * Stand-in for the phone's media metadata reader (registered in robolectric.properties):
     * Robolectric's MediaMetadataRetriever answers only what a test registered. Here a file path
     * is read as an MP4 header too: its duration, width and height are the movie's, and a frame
     * at any time is a black bitmap of the track's size, since no frames are decoded.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        private int[] header;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            super.setDataSource(path);
            try (InputStream in = new FileInputStream(path)) {
                header = readHeader(in);
            } catch (IOException | RuntimeException e) {
                header = null;
            }
        }

        @Implementation
        @Override
        protected String extractMetadata(int keyCode) {
            String registered = super.extractMetadata(keyCode);
            if (registered != null || header == null) {
                return registered;
            }
            switch (keyCode) {
                case MediaMetadataRetriever.METADATA_KEY_DURATION:
                    return Integer.toString(header[0]);
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                    return Integer.toString(header[1]);
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                    return Integer.toString(header[2]);
                case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO:
                    return header[1] > 0 ? "yes" : null;
                default:
                    return null;
            }
        }

        @Implementation
        @Override
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            Bitmap registered = super.getFrameAtTime(timeUs, option);
            if (registered != null || header == null || header[1] <= 0 || header[2] <= 0) {
                return registered;
            }
            Bitmap frame = Bitmap.createBitmap(header[1], header[2], Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.BLACK);
            return frame;
        }
    }

    /** {duration in ms, width, height} from the moov box, or null when there is no movie header. */
    static int[] readHeader(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        ByteBuffer data = ByteBuffer.wrap(bytes.toByteArray());
        int[] info = {-1, 0, 0};
        walk(data, 0, data.limit(), info);
        return info[0] < 0 ? null : info;
    }

    private static void walk(ByteBuffer data, int start, int end, int[] info) {
        int at = start;
        while (at + 8 <= end) {
            long size = data.getInt(at) & 0xFFFFFFFFL;
            String type = new String(new byte[]{data.get(at + 4), data.get(at + 5), data.get(at + 6), data.get(at + 7)},
                    java.nio.charset.StandardCharsets.US_ASCII);
            int body = at + 8;
            if (size == 1) {
                size = data.getLong(at + 8);
                body = at + 16;
            } else if (size == 0) {
                size = end - at;
            }
            if (size < 8 || at + size > end) {
                return;
            }
            int boxEnd = (int) (at + size);
            if (type.equals("moov") || type.equals("trak")) {
                walk(data, body, boxEnd, info);
            } else if (type.equals("mvhd")) {
                boolean wide = data.get(body) == 1;
                long timescale = data.getInt(body + (wide ? 20 : 12)) & 0xFFFFFFFFL;
                long duration = wide ? data.getLong(body + 24) : data.getInt(body + 16) & 0xFFFFFFFFL;
                info[0] = timescale == 0 ? 0 : (int) (duration * 1000 / timescale);
            } else if (type.equals("tkhd") && info[1] == 0) {
                boolean wide = data.get(body) == 1;
                int sizeAt = body + (wide ? 88 : 76);
                info[1] = data.getInt(sizeAt) >>> 16;
                info[2] = data.getInt(sizeAt + 4) >>> 16;
            }
            at = boxEnd;
        }
    }
}
