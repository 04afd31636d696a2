/*
 * Owns an editor preview's original bitmap, its required preview and its optional overlay, plus an
 * optional pending task, and frees them together in release.
 */
package app.editor;

import android.graphics.Bitmap;

public final class PreviewBitmaps {
    public PrivacyScene pendingTask;
    public final Bitmap original;
    public final Bitmap preview;
    public final Bitmap overlay;

    public PreviewBitmaps(Bitmap original, Bitmap preview, Bitmap overlay) {
        if (preview == null) {
            throw new NullPointerException("preview");
        }
        this.original = original;
        this.preview = preview;
        this.overlay = overlay;
    }

    public void release() {
        // The task is released and then cleared, so a second call skips it.
        if (pendingTask != null) {
            pendingTask.release();
            pendingTask = null;
        }
        // Identity checks make sure a bitmap shared by two slots is recycled only once, with the
        // original handled last.
        if (preview != original && !preview.isRecycled()) {
            preview.recycle();
        }
        if (overlay != null
                && overlay != original
                && overlay != preview
                && !overlay.isRecycled()) {
            overlay.recycle();
        }
        if (original != null && !original.isRecycled()) {
            original.recycle();
        }
    }
}
