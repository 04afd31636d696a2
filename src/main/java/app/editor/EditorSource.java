/*
 * Validates an editor photo or video source and keeps an immutable record of it, then decodes
 * frames or bitmaps from it on request. createPhoto and createVideo check the path or URI, hash
 * the whole content with SHA-256 under a byte cap, and read dimensions and orientation without
 * decoding pixels. Each read reopens the source through openStream, with a non-blank path taking
 * precedence over the URI. decodePhoto, decodeFullSize and createPreview decode later from the
 * same path or URI. toDescriptor reports dimensions through the orientation-aware getters.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.text.TextFormat;

/**
 * Validated, immutable source descriptor for the editor.
 *
 * <p>
 * The descriptor stores a file path or content URI and bounded metadata, never decoded pixels.
 * Orientation is kept as metadata, so the source pixels themselves are never rewritten.
 * </p>
 */
public final class EditorSource {

    /**
     * Byte cap of 512 MiB (536,870,912 bytes), checked against the file length for paths and
     * against the bytes streamed while hashing for every source.
     */
    private static final long MAX_BYTES = 512L * 1024L * 1024L;

    /**
     * Pixel cap of 300 Mi pixels (314,572,800), compared with width times height computed in long.
     */
    private static final long MAX_PIXELS = 300L * 1024L * 1024L;

    public final String path;

    public final Uri uri;

    public final String name;

    public final String hash;

    public final int width;

    public final int height;

    public final int rotation;

    public final boolean video;

    public final double duration;

    /** Version of the source's content for render caches: derived from its content hash. */
    public final int spec;

    public EditorSource(String path, Uri uri, String name, String hash, int width, int height, int rotation,
            boolean video, double duration) {
        this.path = path;
        this.uri = uri;
        this.name = name;
        this.hash = hash;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.video = video;
        this.duration = duration;
        // Two sources with the same hash get the same spec; a null hash gives 0.
        this.spec = hash == null ? 0 : hash.hashCode();
    }

    /**
     * Validates one photo and reads its SHA-256 hash, dimensions and EXIF orientation.
     */
    public static EditorSource createPhoto(Context context, String path, Uri uri, String name) {
        // IOException is rethrown through sneakyThrow, so callers still receive the IOException
        // even though this method declares no checked exceptions.
        try {
            if (context == null) {
                throw new NullPointerException("context");
            }
            String sourcePath;
            // A null or blank path counts as absent, and the URI is then required.
            if (path != null && !path.trim().isEmpty()) {
                sourcePath = path;
            } else {
                sourcePath = null;
            }

            if (sourcePath != null) {
                File file = new File(sourcePath);
                if (!file.isFile() || file.length() <= 0L || file.length() > MAX_BYTES) {
                    throw new IOException("Editor photo file is missing or outside its byte limit");
                }
            } else if (uri == null) {
                throw new IOException("Editor photo source is missing");
            }

            String key;
            // The source is opened three times, for hashing, bounds and EXIF, because each read
            // consumes its stream and each stream is closed by try-with-resources.
            try (InputStream stream = openStream(context, uri, sourcePath)) {
                key = computeDigest(stream);
            }

            // Only the bounds are decoded, so the outWidth and outHeight fields are filled without
            // allocating pixels; an undecodable stream leaves them at zero or below and is
            // rejected.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream stream = openStream(context, uri, sourcePath)) {
                BitmapFactory.decodeStream(stream, null, options);
            }

            // The product is taken in long so large sides cannot overflow int. For example, 20000
            // × 20000 = 400,000,000 exceeds the cap and is rejected.
            if (options.outWidth > 0 && options.outHeight > 0
                    && (long) options.outWidth * (long) options.outHeight <= MAX_PIXELS) {
                int exifOrientation;
                try (InputStream stream = openStream(context, uri, sourcePath)) {
                    exifOrientation = new ExifInterface(stream).getAttributeInt("Orientation", 1);
                }
                // EXIF orientation values outside 1 to 8 fall back to 1, and a missing tag
                // defaults to 1.
                int orientation = exifOrientation >= 1 && exifOrientation <= 8 ? exifOrientation : 1;

                String displayName;
                if (name != null && !name.trim().isEmpty()) {
                    displayName = name;
                } else {
                    // Without a usable name, the hex hash serves as the display name.
                    displayName = key;
                }

                return new EditorSource(sourcePath, uri, displayName, key, options.outWidth, options.outHeight,
                        orientation, false, 0.0);
            }
            throw new IOException("Editor source is not a supported raster photo");
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Validates one video and reads its SHA-256 hash, dimensions, duration and rotation. The media
     * handle is released before returning.
     */
    public static EditorSource createVideo(Context context, String path, Uri uri, String name) throws IOException {
        // Same path rules as createPhoto, but the IOException is declared rather than rethrown.
        String sourcePath = path == null || path.trim().isEmpty() ? null : path;

        if (sourcePath != null) {
            File file = new File(sourcePath);
            if (!file.isFile() || file.length() <= 0L || file.length() > MAX_BYTES) {
                throw new IOException("Editor video file is missing or outside its byte limit");
            }
        } else if (uri == null) {
            throw new IOException("Editor video source is missing");
        }

        String key;
        try (InputStream stream = openStream(context, uri, sourcePath)) {
            key = computeDigest(stream);
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (sourcePath != null) {
                retriever.setDataSource(sourcePath);
            } else {
                retriever.setDataSource(context, uri);
            }
            // Each field must parse to a positive number, so zero or missing width, height or
            // duration fails here.
            int videoWidth = readIntMetadata(retriever, 18, "width");
            int videoHeight = readIntMetadata(retriever, 19, "height");
            long durationMs = readLongMetadata(retriever, 9, "duration");
            if ((long) videoWidth * (long) videoHeight > MAX_PIXELS) {
                throw new IOException("Editor video dimensions exceed the supported pixel limit");
            }

            // Unparseable or missing rotation text is treated as 0 degrees.
            String rotationText = retriever.extractMetadata(24);
            int degrees;
            if (rotationText != null) {
                try {
                    degrees = Integer.parseInt(rotationText);
                } catch (NumberFormatException e) {
                    degrees = 0;
                }
            } else {
                degrees = 0;
            }

            // Normalises negative and wrapped angles, so -90 becomes 270. Only right angles map to
            // orientation codes, the same 1 to 8 codes the photo path reads, and anything else
            // throws.
            int normalized = (degrees % 360 + 360) % 360;
            int orientation;
            if (normalized == 0) {
                orientation = 1;
            } else if (normalized == 90) {
                orientation = 6;
            } else if (normalized == 180) {
                orientation = 3;
            } else {
                if (normalized != 270) {
                    throw new IOException(TextFormat.withIndex(degrees, "Editor video rotation is unsupported: "));
                }
                orientation = 8;
            }

            String displayName = name == null || name.trim().isEmpty() ? key : name;
            // Duration is stored in seconds, so 12,500 ms becomes 12.5.
            return new EditorSource(sourcePath, uri, displayName, key, videoWidth, videoHeight, orientation, true,
                    durationMs / 1000.0);
        } catch (RuntimeException e) {
            // Runtime failures from the retriever become IOException, while the finally block
            // still releases it.
            throw new IOException("Editor video metadata cannot be decoded", e);
        } finally {
            retriever.release();
        }
    }

    /**
     * A path opens a FileInputStream; otherwise the content resolver opens the URI, and a null
     * result from it is turned into an IOException.
     */
    public static InputStream openStream(Context context, Uri uri, String path) throws IOException {
        InputStream stream = path != null ? new FileInputStream(new File(path)) : context.getContentResolver().openInputStream(uri);
        if (stream == null) {
            throw new IOException("Editor photo provider returned no data");
        } else {
            return stream;
        }
    }

    /**
     * Accepts the positive long from readLongMetadata only if it also fits in an int.
     */
    public static int readIntMetadata(MediaMetadataRetriever retriever, int key, String field) throws IOException {
        long value = readLongMetadata(retriever, key, field);
        if (value > (long) Integer.MAX_VALUE) {
            throw new IOException(TextFormat.join("Editor video ", field, " is invalid"));
        } else {
            return (int) value;
        }
    }

    /**
     * A missing value is mapped to -1 so that it fails the same positive check as zero and
     * negative values, and all three become IOException.
     */
    public static long readLongMetadata(MediaMetadataRetriever retriever, int key, String field) throws IOException {
        String value = retriever.extractMetadata(key);
        long path;
        try {
            if (value == null) {
                path = -1L;
            } else {
                path = Long.parseLong(value);
            }

            if (path <= 0L) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException numberFormatException) {
            throw new IOException(TextFormat.join("Editor video ", field, " is unavailable"), numberFormatException);
        }

        return path;
    }

    /**
     * Streams the input through SHA-256 in 256 KiB chunks and returns 64 lowercase hex characters.
     * It throws once more than MAX_BYTES have been read or if no bytes arrive at all.
     */
    public static String computeDigest(InputStream input) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            throw new IllegalStateException("SHA-256 is unavailable", noSuchAlgorithmException);
        }

        long total = 0L;
        byte[] buffer = new byte[262144];

        int read;
        while ((read = input.read(buffer)) >= 0) {
            // Zero-length reads are skipped; only the end-of-stream result -1 stops the loop.
            if (read != 0) {
                total += (long) read;
                if (total > MAX_BYTES) {
                    throw new IOException("Editor photo exceeds its byte limit");
                }

                digest.update(buffer, 0, read);
            }
        }

        if (total == 0L) {
            throw new IOException("Editor photo is empty");
        } else {
            StringBuilder hex = new StringBuilder(64);
            byte[] bytes = digest.digest();
            int len = bytes.length;
            for (int index = 0; index < len; ++index) {
                hex.append(String.format("%02x", bytes[index] & 255));
            }

            return hex.toString();
        }
    }

    /**
     * Decodes the photo at the given sample size.
     */
    public final Bitmap decodePhoto(Context context, int sampleSize) throws IOException {
        // inSampleSize controls the scale: 2 halves each side, and values of 1 or less decode at
        // full size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDither = false;
        try {
            InputStream stream = openStream(context, uri, path);

            Bitmap image;
            try {
                image = BitmapFactory.decodeStream(stream, null, options);
            } catch (Throwable var7) {
                try {
                    stream.close();
                } catch (Throwable var6) {
                    var7.addSuppressed(var6);
                }

                throw var7;
            }
            stream.close();

            if (image != null && image.getWidth() > 0 && image.getHeight() > 0) {
                return image;
            } else {
                throw new IOException("Unable to decode the editor photo");
            }
        } catch (OutOfMemoryError e) {
            throw new IOException("Not enough memory to decode the editor photo", e);
        }
    }

    /**
     * Video sources are refused, and photos are decoded at sample size 1.
     */
    public final Bitmap decodeFullSize(Context context) throws IOException {
        if (video) {
            throw new IOException("Video sources do not expose a full-resolution Bitmap");
        } else {
            return decodePhoto(context, 1);
        }
    }

    /**
     * Requires maxEdge of at least 256. Videos return a single frame, while photos are decoded at
     * the largest power-of-two sample size that still keeps the longest edge at or above maxEdge.
     */
    public final Bitmap createPreview(Context context, int maxEdge) throws IOException {
        if (maxEdge < 256) {
            throw new IllegalArgumentException("Preview edge is too small");
        }
        int sampleSize = 1;
        if (video) {
            if (!video) {
                throw new IOException("Editor source is not a video");
            }
            if (maxEdge < 256) {
                throw new IllegalArgumentException("Preview edge is too small");
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            Bitmap scaledBitmap;
            try {
                if (path != null) {
                    retriever.setDataSource(path);
                } else {
                    retriever.setDataSource(context, uri);
                }
                long frameTimeUs;
                // Takes the frame 15% of the way into the clip, so a 10-second video gives
                // 1,500,000 µs.
                frameTimeUs = Math.round(Math.max(0.0D, Math.min(0.98D, 0.15D)) * duration * 1000000.0D);
                if (Build.VERSION.SDK_INT >= 27) {
                    // The scale is capped at 1 so frames are never enlarged. For an oriented 1920
                    // × 1080 source and maxEdge 1024 the scale is 0.5333 and the target is 1024 ×
                    // 576.
                    double scale = Math.min(1.0D, (double) maxEdge / Math.max(getScaledWidth(), getScaledHeight()));
                    int targetWidth = Math.max(1, (int) Math.round(width * scale));
                    int targetHeight = Math.max(1, (int) Math.round(height * scale));
                    scaledBitmap = VideoFrames.extractFrame(retriever, frameTimeUs, targetWidth, targetHeight);
                } else {
                    scaledBitmap = retriever.getFrameAtTime(frameTimeUs, 3);
                }

                if (scaledBitmap == null) {
                    throw new IOException("Unable to decode the editor video frame");
                }
            } catch (RuntimeException e) {
                throw new IOException("Unable to decode the editor video frame", e);
            } finally {
                retriever.release();
            }
            return scaledBitmap;
        }
        // For a 4000-pixel longest edge and maxEdge 1024, sample size 2 leaves 2000 pixels, while
        // 4 would leave 1000, which is below 1024, so the photo is decoded at 2.
        int longestEdge = Math.max(width, height);
        // Largest power-of-two sample size that keeps the longest edge at or above maxEdge.
        while (true) {
            int nextSampleSize = sampleSize * 2;
            if (longestEdge / nextSampleSize < maxEdge) {
                return decodePhoto(context, sampleSize);
            }
            sampleSize = nextSampleSize;
        }
    }

    /**
     * Reports the oriented width and height, with a duration only for video sources and null for
     * photos.
     */
    public final ImageStudioWorkspace toDescriptor() {
        int scaledWidth = getScaledWidth();
        int scaledHeight = getScaledHeight();
        Double videoDuration = video ? Double.valueOf(duration) : null;
        return new ImageStudioWorkspace(name, hash, scaledWidth, scaledHeight, videoDuration);
    }

    /**
     * Takes index 1 of BoundsMath.orientedSize for the stored width, height and rotation.
     */
    public final int getScaledHeight() {
        return BoundsMath.orientedSize(width, height, rotation)[1];
    }

    public final int getScaledWidth() {
        return BoundsMath.orientedSize(width, height, rotation)[0];
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
