package app.editor;

import android.graphics.Bitmap;

import kotlin.Unit;
import app.transform.Transformer;

/**
 * Runs the panel's thumbnail listener only for a non-null bitmap and always returns the
 * Unit value Unit.INSTANCE. Input other than a Bitmap or null makes the cast throw.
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

        return Unit.INSTANCE;
    }
}
