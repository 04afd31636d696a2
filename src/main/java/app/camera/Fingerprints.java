package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;

import com.mm.camera.ImageDetailActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Small helpers that many screens share. (The library part wrote the members its screens call;
 * each other part adds the members its own callers need.)
 */
public final class Fingerprints {
    /** The library's camera identifier for two-in-one photos. */
    public static final String TWO_IN_ONE_CAMERA = "mm_camera_two_in_one";

    private Fingerprints() {
    }

    /** A pressed control is drawn at half its alpha. */
    public static int pressedAlpha(int alpha, boolean pressed) {
        return pressed ? Math.round(alpha * 0.5f) : alpha;
    }

    /** Before the detail screen hands off to another app: the open dialog closes and playback pauses. */
    public static void prepareExternalLaunch(ImageDetailActivity activity) {
        activity.dismissDialog();
        if (activity.pager != null) {
            MediaPreviewLayout page = activity.pager.pages[1];
            if (page != null && page.videoView != null && page.videoView.isPlaying()) page.videoView.pause();
        }
    }

    /** An item was newly saved to Photos: the gallery is told the library changed. */
    public static void notifySaved(ImageDetailActivity activity) {
        activity.libraryChanged = true;
        CameraEventBus.notifyListeners();
    }

    /**
     * Composes two picked photos: side by side (mode 1, two 3:4 halves) or stacked (mode 2, two
     * 4:3 halves). Each photo is scaled to fill its half and centre-cropped.
     */
    public static Bitmap decodeTwoInOne(Context context, Uri left, Uri right, int mode) throws IOException {
        Bitmap first = PixelUtils.decodeSampled(context, left);
        Bitmap second = null;
        try {
            second = PixelUtils.decodeSampled(context, right);
            if (first == null || second == null) throw new IOException("A picked 2-in-1 photo can't be decoded");
            int slotWidth;
            int slotHeight;
            if (mode == 2) {
                slotWidth = Math.min(first.getWidth(), second.getWidth());
                slotHeight = slotWidth * 3 / 4;
            } else {
                slotHeight = Math.min(first.getHeight(), second.getHeight());
                slotWidth = slotHeight * 3 / 4;
            }
            int width = mode == 2 ? slotWidth : slotWidth * 2;
            int height = mode == 2 ? slotHeight * 2 : slotHeight;
            Bitmap output = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Bitmap[] photos = {first, second};
            for (int slot = 0; slot < 2; slot++) {
                int[] region = TwoInOneLayout.layoutSlot(slot, mode, width, height);
                Rect target = new Rect(region[0], region[1], region[2], region[3]);
                canvas.drawBitmap(photos[slot], centerCrop(photos[slot], target.width(), target.height()), target,
                        SharedPaints.filteredPaint);
            }
            return output;
        } finally {
            if (first != null) first.recycle();
            if (second != null) second.recycle();
        }
    }

    /** The largest centred part of the bitmap with the target's aspect ratio. */
    public static Rect centerCrop(Bitmap bitmap, int targetWidth, int targetHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if ((long) width * targetHeight > (long) height * targetWidth) {
            int cropWidth = (int) ((long) height * targetWidth / Math.max(1, targetHeight));
            int left = (width - cropWidth) / 2;
            return new Rect(left, 0, left + cropWidth, height);
        }
        int cropHeight = (int) ((long) width * targetHeight / Math.max(1, targetWidth));
        int top = (height - cropHeight) / 2;
        return new Rect(0, top, width, top + cropHeight);
    }

    /**
     * Stores a two-in-one in the library and, when "export to Photos" is on, in Photos too; then
     * the gallery is told.
     */
    public static void saveTwoInOne(Context context, Bitmap photo, int mode) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!photo.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
            throw new IOException("The 2-in-1 JPEG encoder failed");
        }
        FilmRollLibrary library = new FilmRollLibrary(context);
        MediaItem4 item = library.addPhoto(out.toByteArray(), null, null, "photo", TWO_IN_ONE_CAMERA,
                mode == 2 ? "stacked" : "sideBySide", System.currentTimeMillis());
        if (new PrefsStore(context).load().getFlag("exportToPhotos")) {
            ColorTools.saveLibraryItem(context, library, item);
        }
        CameraEventBus.notifyListeners();
    }

    // Added by minified for the camera overlay.

    /** A colour drawn pressed: its alpha halved as pressedAlpha does. */
    public static int applyPressedState(int color, boolean pressed) {
        int alpha = pressedAlpha(android.graphics.Color.alpha(color), pressed);
        return android.graphics.Color.argb(alpha, android.graphics.Color.red(color),
                android.graphics.Color.green(color), android.graphics.Color.blue(color));
    }

    /** The alpha of a pill background, shaded like a pressed control while highlighted. */
    public static int shadeAlpha(int alpha, boolean highlighted) {
        return pressedAlpha(alpha, highlighted);
    }

    /**
     * Whether a touch moved more than 10 px times scale from where it went down; a scale that is
     * not finite and positive counts as 1.
     */
    public static boolean exceedsTouchSlop(float downX, float downY, float x, float y, float scale) {
        float factor = Float.isFinite(scale) && scale > 0.0f ? scale : 1.0f;
        float slop = 10.0f * factor;
        float dx = x - downX;
        float dy = y - downY;
        return dx * dx + dy * dy > slop * slop;
    }
}
