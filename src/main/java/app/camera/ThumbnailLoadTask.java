package app.camera;

import android.graphics.Bitmap;

/**
 * Decodes one gallery thumbnail off the UI thread (mode 0), then hands it to the UI thread
 * (mode 1). The bitmap is kept only while the view is alive and the load's generation is current;
 * otherwise it is recycled.
 */
public final class ThumbnailLoadTask implements Runnable {
    public final LibraryView view;
    public final int generation;
    public final SessionMetadata item;
    public final int targetSize;
    public final Bitmap bitmap;
    public final int mode;

    public ThumbnailLoadTask(LibraryView view, int generation, SessionMetadata item, int targetSize) {
        this(view, generation, item, targetSize, null, 0);
    }

    public ThumbnailLoadTask(LibraryView view, int generation, SessionMetadata item, int targetSize,
            Bitmap bitmap, int mode) {
        this.view = view;
        this.generation = generation;
        this.item = item;
        this.targetSize = targetSize;
        this.bitmap = bitmap;
        this.mode = mode;
    }

    @Override
    public final void run() {
        if (mode == 0) {
            Bitmap decoded = LibraryView.decodeThumbnail(item.prefix);
            Bitmap scaled = decoded == null ? null : LibraryView.scaleToMax(targetSize, decoded);
            if (!view.post(new ThumbnailLoadTask(view, generation, item, targetSize, scaled, 1))) {
                LibraryView.recycleIfPresent(scaled);
            }
            return;
        }
        view.clearPendingLoad(generation, item.displayName);
        if (view.destroyed || generation != view.generation || bitmap == null) {
            LibraryView.recycleIfPresent(bitmap);
            return;
        }
        Bitmap previous = (Bitmap) view.bitmapCache.put(item.displayName, bitmap);
        if (previous != null && previous != bitmap) LibraryView.recycleIfPresent(previous);
        view.invalidate();
    }
}
