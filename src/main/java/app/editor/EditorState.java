package app.editor;

import android.graphics.Bitmap;

/**
 * One queued preview render of the photo editor: a snapshot of the edit session and the bitmaps
 * and cache keys the render task and its result handler need. The render task reads the request
 * side (source, session, options, which extra images to make), the result handler the cache side
 * (input, geometry and sticker parameters, skip flags).
 */
public final class EditorState {
    public final int generation;
    public final int sequence;
    public final EditSession session;
    /** The bitmap the preview is rendered from (the smaller preview bitmap when there is one). */
    public final Bitmap source;
    public final Bitmap input;
    /** The full-size source, which manually placed stickers are drawn against. */
    public final Bitmap overlaySource;
    public final EditorSource output;
    public final ImageStudioWorkspace options;
    public final boolean hasGeometry;
    public final boolean hasSticker;
    public final boolean noGeometryBitmap;
    public final boolean skipGeometry;
    public final boolean skipSticker;
    public final String geometryParams;
    public final String stickerParams;
    /** The geometry module shows an image without geometry applied; sticker editing one without stickers. */
    public final boolean wantsEncode;
    public final boolean encodeCached;
    public final boolean wantsPrivacy;
    public final boolean privacyCached;
    public final boolean needsOverlay;
    public final long enqueuedAt;
    public final long displayedAt;

    public EditorState(int generation, EditSession session, Bitmap source, Bitmap overlaySource, EditorSource output,
            ImageStudioWorkspace options, boolean hasGeometry, boolean hasSticker, boolean noGeometryBitmap,
            boolean skipGeometry, boolean skipSticker, String geometryParams, String stickerParams) {
        this.generation = this.sequence = generation;
        this.session = session;
        this.source = this.input = source;
        this.overlaySource = overlaySource;
        this.output = output;
        this.options = options;
        this.hasGeometry = hasGeometry;
        this.hasSticker = hasSticker;
        this.noGeometryBitmap = noGeometryBitmap;
        this.skipGeometry = skipGeometry;
        this.skipSticker = skipSticker;
        this.geometryParams = geometryParams;
        this.stickerParams = stickerParams;
        wantsEncode = hasGeometry;
        encodeCached = skipGeometry;
        wantsPrivacy = hasSticker;
        privacyCached = skipSticker;
        needsOverlay = hasSticker && !"off".equals(session.getStickerAsset());
        enqueuedAt = displayedAt = android.os.SystemClock.elapsedRealtimeNanos();
    }
}
