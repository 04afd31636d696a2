package app.editor;

import android.graphics.Bitmap;

import z2.d_2;
import app.transform.Transformer;

/**
 * Runs the panel's thumbnail listener only for a non-null bitmap and always returns the
 * Unit value d_2.c. Input other than a Bitmap or null makes the cast throw.
 */
public final class IconLoadCallback implements Transformer {

    public final StickerPanel task;

    public IconLoadCallback(StickerPanel task) {
        this.task = task;
    }

    @Override
    public final Object apply(Object icon) {
        // Notifies the panel once a thumbnail has been loaded.
        if ((Bitmap) icon != null) {
            Runnable listener = task.thumbnailLoadListener;
            if (listener != null) {
                listener.run();
            }
        }

        return d_2.c;
    }
}
