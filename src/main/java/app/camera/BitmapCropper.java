/*
 * Bitmap helpers keyed by a mode value: a null-or-recycled check, a process-wide one-entry cache
 * of the last enabled (profile, option) pair, a lookup of halation radii, and cropReference.
 * cropReference copies a source rectangle of a bitmap into a newly allocated ARGB_8888 bitmap. The
 * cache lives in the static LOCK holder, so every instance shares it, and each read or write of
 * LOCK.host happens inside synchronized(LOCK).
 */
package app.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import java.io.IOException;

import app.compat.ui.ApiHelper;
import app.camera.request.ChromaPlanes;

public final class BitmapCropper {
    public static final BitmapCropper DEFAULT = new BitmapCropper(0);
    public static final int[] HALATION_RADII = new int[]{2, 3, 0};
    public static final CacheHolder LOCK = new CacheHolder();
    public final int mode;

    public BitmapCropper(int mode) {
        this.mode = mode;
    }

    public BitmapCropper(int mode, long duration) {
        this.mode = 7;
        Math.max(0L, duration);
        Math.max(0, mode);
    }

    public boolean isEmptyBitmap(Bitmap bitmap) {
        switch (mode) {
            case 5: return (bitmap == null || bitmap.isRecycled());
            default: return (bitmap == null || bitmap.isRecycled());
        }
    }

    /**
     * True only when c is false, the cached entry holds exactly a and b, and that pair is still
     * enabled at the time of the call. The cached reference is read under the lock but compared
     * outside it.
     */
    public boolean isCachedResult(String a, String b, boolean c) {
        CacheHolder lock = LOCK;
        VideoDecodeFallback cached;
        synchronized (lock) {
            cached = (VideoDecodeFallback) lock.host;
        }
        return !c && cached != null && cached.type.equals(a) && cached.reason.equals(b) && isCropEnabled(a, b);
    }

    /**
     * With c false and the pair enabled, stores a new entry unless the same pair is already
     * cached. Any other call, such as c true or a disabled pair, clears the cache.
     */
    public void cacheResult(String a, String b, boolean c) {
        CacheHolder lock = LOCK;
        VideoDecodeFallback cached;
        synchronized (lock) {
            cached = (VideoDecodeFallback) lock.host;
        }
        if (!c && isCropEnabled(a, b)) {
            if (cached != null && cached.type.equals(a) && cached.reason.equals(b)) {
                return;
            }
            if (!isCropEnabled(a, b)) {
                return;
            }
            VideoDecodeFallback entry = new VideoDecodeFallback(a, b);
            synchronized (lock) {
                lock.host = entry;
            }
            return;
        }
        synchronized (lock) {
            lock.host = null;
        }
    }

    /**
     * Looks up the profile for a and the option whose key equals b. A null or empty string, an
     * unknown profile or an unmatched key gives false; otherwise either the profile's or the
     * option's enabled flag is enough.
     */
    public static boolean isCropEnabled(String a, String b) {
        CameraModel model;
        if (a != null && !a.isEmpty()) {
            model = CameraMediaUtils.findCameraProfile(a);
        } else {
            model = null;
        }

        CameraOption option = null;
        if (model != null && b != null && !b.isEmpty()) {
            for (CameraOption candidate : model.options) {
                if (b.equals(candidate.key)) {
                    option = candidate;
                    break;
                }
            }
        }

        return model != null && option != null && (model.enabled || option.enabled);
    }

    /**
     * Valid indices are 0 to 2; any other index throws instead of being clamped.
     */
    public static int getHalationRadius(int index) {
        if (index >= 0 && index < HALATION_RADII.length) {
            return HALATION_RADII[index];
        } else {
            throw new IndexOutOfBoundsException("Invalid halation radius index");
        }
    }

    public static Bitmap cropReference(Bitmap a, ChromaPlanes b) throws IOException {
        // A null or recycled source is reported as an IOException before anything is allocated.
        if (a == null || a.isRecycled()) {
            throw new IOException("Reference crop input Bitmap is unavailable");
        }

        int height = b.height;
        int width = b.width;
        Bitmap output;
        try {
            // From API 26 the output takes the source's colour space and alpha when the source has
            // a colour space. Allocation failures, including OutOfMemoryError, surface as an
            // IOException.
            if (Build.VERSION.SDK_INT >= 26) {
                ColorSpace colorSpace = a.getColorSpace();
                if (colorSpace == null) {
                    output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                } else {
                    Bitmap.Config config = Bitmap.Config.ARGB_8888;
                    output = ApiHelper.createBitmap(width, height, a.hasAlpha(), colorSpace);
                }
            } else {
                output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                output.setHasAlpha(a.hasAlpha());
            }
        } catch (RuntimeException | OutOfMemoryError e) {
            throw new IOException("Unable to allocate Reference crop output", e);
        }

        // The output is recycled whenever drawing into it fails
        CropGeometry crop = b.geometry;
        try {
            Canvas canvas = new Canvas(output);
            double sourceY = crop.sourceY;
            int left = LibraryMigration.requireIntegral(crop.sourceX, "source x");
            int top = LibraryMigration.requireIntegral(sourceY, "source y");
            int right = LibraryMigration.requireIntegral(crop.sourceX + crop.sourceWidth, "source max x");
            int bottom = LibraryMigration.requireIntegral(sourceY + crop.sourceHeight, "source max y");
            // The source rectangle comes from the crop geometry's origin and size. The destination
            // always starts at 0,0 and spans outputWidth by outputHeight, which can differ from
            // the bitmap size taken from b.
            Rect sourceRect = new Rect(left, top, right, bottom);
            float outLeft = LibraryMigration.toExactFloat(0.0, "output x");
            float outTop = LibraryMigration.toExactFloat(0.0, "output y");
            float outRight = LibraryMigration.toExactFloat(crop.outputWidth + 0.0, "output max x");
            float outBottom = LibraryMigration.toExactFloat(0.0 + crop.outputHeight, "output max y");
            // Paint flags 7 combine anti-aliasing, bitmap filtering and dithering, so a scaled
            // copy is smoothed.
            canvas.drawBitmap(a, sourceRect, new RectF(outLeft, outTop, outRight, outBottom), new Paint(7));
            return output;
        } catch (RuntimeException e) {
            if (!output.isRecycled()) {
                output.recycle();
            }
            throw new IOException("Unable to execute Reference crop transform", e);
        } catch (Error e) {
            if (!output.isRecycled()) {
                output.recycle();
            }
            throw e;
        }
    }
}
