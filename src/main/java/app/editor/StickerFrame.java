package app.editor;

import android.graphics.RectF;

/** On-screen frame of a sticker: its unrotated bounds in view pixels and its rotation in degrees. */
public final class StickerFrame {
    public final RectF bounds;
    public final float rotation;

    public StickerFrame(RectF bounds, float rotation) {
        this.bounds = bounds;
        this.rotation = rotation;
    }
}
