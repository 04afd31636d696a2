package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Pixel and small-view helpers: dp sizes, plain text views, and the decoding of picked media for
 * the two-in-one studio.
 */
public final class PixelUtils {
    /** Picked stills are decoded with their longer side at most this many pixels. */
    public static final int MAX_PICK_SIDE = 2048;

    private PixelUtils() {
    }

    public static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** Design width (in dp units) of a row of option buttons: 48 per option plus one gap each. */
    public static float rowWidth(int count, float spacing) {
        return count * (48f + spacing);
    }

    public static TextView createText(Context context, int textRes, float sizeSp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(textRes);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        view.setGravity(android.view.Gravity.CENTER);
        return view;
    }

    /**
     * A full-width dialog button: the primary one white with dark text, the other dark grey with
     * light text, both with rounded corners.
     */
    public static TextView createRow(Context context, int textRes, boolean primary) {
        TextView view = createText(context, textRes, 16.0f, primary ? Color.rgb(22, 22, 22) : Color.WHITE, primary);
        view.setMinHeight(dp(context, 46));
        view.setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12));
        android.graphics.drawable.GradientDrawable background = new android.graphics.drawable.GradientDrawable();
        background.setColor(primary ? Color.WHITE : Color.rgb(58, 58, 58));
        background.setCornerRadius(dp(context, 8));
        view.setBackground(background);
        view.setClickable(true);
        view.setFocusable(true);
        return view;
    }

    /**
     * Decodes a picked item. A still becomes a PHOTO with its (downsampled) bitmap; a video a VIDEO
     * with its first frame; anything else UNSUPPORTED with a grey placeholder, so the screen can
     * say what was wrong.
     */
    public static StagedItem decodeUri(Context context, Uri uri) throws IOException {
        String type = context.getContentResolver().getType(uri);
        String path = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment().toLowerCase(Locale.ROOT);
        boolean video = type != null ? type.startsWith("video/") : path.endsWith(".mp4") || path.endsWith(".mov");
        if (video) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            Bitmap frame = null;
            try {
                retriever.setDataSource(context, uri);
                frame = retriever.getFrameAtTime(0L);
            } catch (RuntimeException e) {
                // an unreadable video still counts as a video
            } finally {
                try {
                    retriever.release();
                } catch (IOException | RuntimeException ignored) {
                    // nothing more to free
                }
            }
            return new StagedItem(uri, MediaType.VIDEO, frame != null ? frame : placeholder());
        }
        Bitmap bitmap = decodeSampled(context, uri);
        if (bitmap == null) return new StagedItem(uri, MediaType.UNSUPPORTED, placeholder());
        return new StagedItem(uri, MediaType.PHOTO, bitmap);
    }

    public static Bitmap decodeSampled(Context context, Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("Unable to open the picked media");
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_PICK_SIDE) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("Unable to open the picked media");
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    public static Bitmap placeholder() {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        return bitmap;
    }

    /**
     * The compensation index (step EV each, clamped to min..max) that moves the preview's mean luma
     * to scene-linear mid grey (0.18); displayEncoded luma is sRGB-encoded and is linearised first.
     * Example: a linear mean of 0.09 is one stop dark, so a step of 1/3 EV gives +3. Without
     * compensation, frames or a measured luma the estimate is invalid.
     */
    public static ExposureEstimate estimateExposure(boolean displayEncoded, PreviewStats stats, boolean compensationSupported,
                                                    float step, int min, int max) {
        if (stats == null || !compensationSupported || !(step > 0f) || min > max || stats.frameCount <= 0) {
            return ExposureEstimate.NONE;
        }
        double luma = stats.meanLuma;
        if (!(luma > 0.0) || luma > 1.0) {
            return ExposureEstimate.NONE;
        }
        double linear = !displayEncoded ? luma
                : luma <= 0.04045 ? luma / 12.92 : Math.pow((luma + 0.055) / 1.055, 2.4);
        double ev = Math.log(0.18 / linear) / Math.log(2.0);
        long steps = Math.round(ev / step);
        return new ExposureEstimate(true, (int) Math.max(min, Math.min(max, steps)));
    }

    /** The media types of the picked items, in pick order (null entries count as unsupported). */
    public static List<MediaType> classify(List<MediaType> types) {
        ArrayList<MediaType> result = new ArrayList<>(types.size());
        for (MediaType type : types) result.add(type == null ? MediaType.UNSUPPORTED : type);
        return Collections.unmodifiableList(result);
    }
}
