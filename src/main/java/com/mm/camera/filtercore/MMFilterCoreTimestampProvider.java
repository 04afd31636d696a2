/*
 * Acts as a dynamic image provider that answers two fixed provider/asset pairs by drawing a
 * date-time overlay. The overlay is the size given by one immutable Request held for the
 * provider's lifetime. Each `load` allocates a fresh transparent ARGB_8888 bitmap and draws the
 * formatted time only when the request is enabled. It then copies the pixels into a direct
 * native-order buffer and recycles the bitmap, so the returned asset does not reference it. Both
 * render paths format the time in US locale under a fixed GMT offset zone taken from the request.
 */
package com.mm.camera.filtercore;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Renders the C35 and Tape 90 timestamp overlays as dynamic FilterCore image assets. A disabled
 * request yields a transparent overlay.
 */
public final class MMFilterCoreTimestampProvider implements MMFilterCoreAssets.DynamicImageProvider {
    /**
     * `load` requires both the provider and the asset name of a pair to match.
     */
    public static final String C35_PROVIDER = "cpm35_timestamp";
    public static final String C35_ASSET = "__cpm35_timestamp.png";
    public static final String TAPE90_PROVIDER = "vhs_timestamp";
    public static final String TAPE90_ASSET = "__vhs_timestamp.png";
    private static final int MAXIMUM_DIMENSION = 16_384;
    private static final long MAXIMUM_BYTES = 256L * 1024L * 1024L;
    /**
     * Upper bound accepted for unixSeconds.
     */
    private static final double MAXIMUM_UNIX_SECONDS = 253_402_300_799.0;

    /** Immutable rendering parameters for a timestamp overlay. */
    public static final class Request {
        public final int width;
        public final int height;
        public final double unixSeconds;
        public final int timeZoneOffsetMinutes;
        public final int captureOrientation;
        public final boolean enabled;

        /**
         * Width and height must be 1..16384 with width*height*4 at most 256 MiB (8192x8192 passes,
         * 8193x8192 fails). unixSeconds must be finite and within 0..MAXIMUM_UNIX_SECONDS, so NaN
         * fails. The offset must be -1440..1440 minutes and the orientation 1..4; enabled is not
         * checked.
         */
        public Request(int width, int height, double unixSeconds, int timeZoneOffsetMinutes,
                       int captureOrientation, boolean enabled) {
            long bytes = (long) width * (long) height * 4L;
            if (width <= 0 || height <= 0 || width > MAXIMUM_DIMENSION
                    || height > MAXIMUM_DIMENSION || bytes <= 0L || bytes > MAXIMUM_BYTES
                    || !Double.isFinite(unixSeconds) || unixSeconds < 0
                    || unixSeconds > MAXIMUM_UNIX_SECONDS || timeZoneOffsetMinutes < -1440
                    || timeZoneOffsetMinutes > 1440 || captureOrientation < 1
                    || captureOrientation > 4) {
                throw new IllegalArgumentException("Invalid FilterCore timestamp request");
            }
            this.width = width;
            this.height = height;
            this.unixSeconds = unixSeconds;
            this.timeZoneOffsetMinutes = timeZoneOffsetMinutes;
            this.captureOrientation = captureOrientation;
            this.enabled = enabled;
        }
    }

    /**
     * Shared by every load call, so each call for the same pair redraws the same overlay.
     */
    private final Request request;

    public MMFilterCoreTimestampProvider(Request request) {
        if (request == null) {
            throw new IllegalArgumentException("FilterCore timestamp request is required");
        }
        this.request = request;
    }

    @Override
    public MMFilterCore.Asset load(String provider, String assetName) throws IOException {
        // Null identifiers and unknown pairs throw IOException rather than
        // IllegalArgumentException, matching the provider interface.
        if (provider == null || assetName == null) {
            throw new IOException("FilterCore timestamp provider and asset name are required");
        }
        final Bitmap bitmap;
        if (C35_PROVIDER.equals(provider) && C35_ASSET.equals(assetName)) {
            bitmap = renderC35();
        } else if (TAPE90_PROVIDER.equals(provider) && TAPE90_ASSET.equals(assetName)) {
            bitmap = renderTape90();
        } else {
            throw new IOException("Unsupported FilterCore dynamic image provider: " + provider);
        }
        try {
            // Same layout check as image decoding: stride at least four bytes per pixel and a size
            // that fits the cap and an int.
            int pitch = bitmap.getRowBytes();
            long size = (long) pitch * (long) bitmap.getHeight();
            if ((long) pitch < (long) bitmap.getWidth() * 4L || size <= 0L || size > MAXIMUM_BYTES
                    || size > Integer.MAX_VALUE) {
                throw new IOException("Invalid FilterCore timestamp bitmap layout");
            }
            ByteBuffer pixels = ByteBuffer.allocateDirect((int) size).order(ByteOrder.nativeOrder());
            bitmap.copyPixelsToBuffer(pixels);
            pixels.position(0);
            return MMFilterCore.Asset.image(
                    assetName,
                    new MMFilterCore.Image(pixels, bitmap.getWidth(), bitmap.getHeight(), pitch, 0));
        } catch (RuntimeException | OutOfMemoryError error) {
            throw new IOException("Unable to export FilterCore timestamp pixels", error);
        } finally {
            bitmap.recycle();
        }
    }

    private Date date() {
        // Fractional seconds are floored to whole milliseconds, e.g. 1.9999 s becomes 1999 ms.
        return new Date((long) Math.floor(request.unixSeconds * 1000.0));
    }

    private String formatC35() {
        // Four-digit year, month and day, then two spaces, then 24-hour hours and minutes.
        return formatter("yyyy MM dd  HH mm").format(date());
    }

    private String formatTape90() {
        // First line is the AM/PM marker, the 12-hour hour and the minute; the second is the month
        // abbreviation, day and year; all uppercased in US locale.
        return formatter("a h mm \nMMM dd yyyy").format(date()).toUpperCase(Locale.US);
    }

    private SimpleDateFormat formatter(String pattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
        // Fixed-offset zone built from the request's offset in minutes.
        TimeZone zone = TimeZone.getTimeZone(String.format(
                Locale.US,
                "GMT%c%02d:%02d",
                request.timeZoneOffsetMinutes * 60_000 < 0 ? '-' : '+',
                Math.abs(request.timeZoneOffsetMinutes) / 60,
                Math.abs(request.timeZoneOffsetMinutes) % 60));
        // An offset of -330 minutes gives the zone ID GMT-05:30 and +60 gives GMT+01:00; the sign
        // test multiplies by 60000, which stays within int for the ±1440 range.
        formatter.setTimeZone(zone);
        formatter.setLenient(false);
        return formatter;
    }

    /**
     * The bitmap is cleared to fully transparent, which is the entire overlay when the request is
     * disabled; allocation failures become IOException.
     */
    private Bitmap createBitmap(int width, int height) throws IOException {
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPremultiplied(true);
            bitmap.eraseColor(0);
            return bitmap;
        } catch (OutOfMemoryError | RuntimeException error) {
            throw new IOException("Unable to allocate a FilterCore timestamp bitmap", error);
        }
    }

    /**
     * The font is 3.2% of the shorter side with a floor of 10 and the margin is 5% with a floor of
     * 4, e.g. 1080x1920 gives font 34.56 and margin 54.
     */
    private Bitmap renderC35() throws IOException {
        Bitmap bitmap = createBitmap(request.width, request.height);
        if (!request.enabled) {
            return bitmap;
        }
        float referenceLength = Math.min(request.width, request.height);
        float fontSize = Math.max(10.0f, referenceLength * 0.032f);
        Paint paint = timestampPaint(fontSize, Color.rgb(255, 107, 46));
        String text = formatC35();
        Paint.FontMetrics metrics = paint.getFontMetrics();
        try {
            Canvas canvas = new Canvas(bitmap);
            boolean portraitText = request.width <= request.height;
            float margin = Math.max(4.0f, Math.round(referenceLength * 0.05f));
            if (portraitText) {
                // After translating to the bottom-left corner and rotating -90 degrees, text runs
                // upward; drawing at y = -ascent pushes the glyph tops to the margin line.
                canvas.translate(margin, request.height - margin);
                canvas.rotate(-90.0f);
                canvas.drawText(text, 0.0f, -metrics.ascent, paint);
            } else {
                // The measured text width right-aligns the text at width - margin, and subtracting
                // descent keeps descenders above the bottom margin.
                float x = request.width - margin - paint.measureText(text);
                canvas.drawText(text, x, request.height - margin - metrics.descent, paint);
            }
            return bitmap;
        } catch (RuntimeException | OutOfMemoryError error) {
            // The bitmap is recycled here only on failure; on success the caller owns and recycles
            // it.
            bitmap.recycle();
            throw new IOException("Unable to render the C35 timestamp", error);
        }
    }

    /**
     * The font is 4.5% of the shorter side with a floor of 10, drawn in light gray with a dark
     * blurred shadow. The left margin is 5.5% and the bottom gap 6.5%, e.g. 1920x1080 gives font
     * 48.6, margin 59 and bottom gap 70.
     */
    private Bitmap renderTape90() throws IOException {
        Bitmap bitmap = createBitmap(request.width, request.height);
        if (!request.enabled) {
            return bitmap;
        }
        try {
            float referenceLength = Math.min(request.width, request.height);
            float fontSize = Math.max(10.0f, referenceLength * 0.045f);
            Paint paint = timestampPaint(fontSize, Color.rgb(227, 227, 227));
            paint.setShadowLayer(Math.max(1.0f, referenceLength * 0.0025f), 0.0f, 0.0f,
                    Color.argb(204, 0, 0, 0));
            String[] lines = formatTape90().split("\n", -1);
            float lineSpacing = paint.getFontSpacing();

            float margin = Math.max(4.0f, Math.round(referenceLength * 0.055f));
            // Baseline of the first line, set so that the last line's descent ends at the bottom
            // gap above the lower edge.
            float bottomY = request.height - Math.max(4.0f, Math.round(referenceLength * 0.065f))
                    - paint.descent() - (lines.length - 1) * lineSpacing;
            Canvas canvas = new Canvas(bitmap);
            // Capture orientations 2 and 4 draw the text upside down.
            if (request.captureOrientation == 2 || request.captureOrientation == 4) {
                // Rotating about the center also moves the text block to the top-right corner.
                canvas.rotate(180.0f, request.width / 2.0f, request.height / 2.0f);
            }
            for (int index = 0; index < lines.length; ++index) {
                // trim drops the space that the pattern leaves after the minute field on the first
                // line.
                String text = lines[index].trim();
                canvas.drawText(text, margin, bottomY + index * lineSpacing, paint);
            }
            return bitmap;
        } catch (RuntimeException | OutOfMemoryError error) {
            bitmap.recycle();
            throw new IOException("Unable to render the Tape 90 timestamp", error);
        }
    }

    private static Paint timestampPaint(float fontSize, int color) {
        // Monospaced text drawn with antialiasing, subpixel positioning and dithering.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.DITHER_FLAG);
        paint.setColor(color);
        paint.setTextSize(fontSize);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
        return paint;
    }

}
