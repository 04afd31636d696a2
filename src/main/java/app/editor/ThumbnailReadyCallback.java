package app.editor;

import app.transform.Transformer;

/**
 * Receives a prefetched sticker thumbnail for a StickerPanel. The bitmap itself now sits in
 * ThumbnailLoader's cache, so only the panel's thumbnail listener is told, on the UI thread.
 */
public final class ThumbnailReadyCallback implements Transformer {
    public final StickerPanel panel;

    public ThumbnailReadyCallback(StickerPanel panel) {
        this.panel = panel;
    }

    @Override
    public Object apply(Object thumbnail) {
        Runnable listener = panel.thumbnailLoadListener;
        if (thumbnail != null && listener != null) {
            panel.post(listener);
        }
        return thumbnail;
    }
}
