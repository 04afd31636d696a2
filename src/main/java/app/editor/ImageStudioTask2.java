/*
 * A Runnable with two jobs, chosen by the constructor used. Mode 0 delivers preview bitmaps to an
 * ImageStudioActivity, installing them only when the activity is alive, the request is current and
 * no preview exists yet; otherwise it releases them. Mode 1 runs off the main thread: it decodes
 * and filters collage layer images, skips layers already in the editor's overlay cache, and posts
 * each result to the main looper. Both modes compare a stored request or render number against the
 * live one and drop outdated work.
 */
package app.editor;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.mm.camera.editor.CollageRenderer;
import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.ImageStudioActivity;
import com.mm.camera.editor.ImageStudioCollageProject;

import app.camera.CameraTask;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public final class ImageStudioTask2 implements Runnable {
    /**
     * This is 0 for the preview-delivery constructor and 1 for the layer-render constructor, and
     * run treats any non-zero value as layer rendering.
     */
    public final int mode;
    public final CollageEditorView controller;
    /**
     * Holds the ImageStudioActivity in mode 0 and the collage State in mode 1.
     */
    public final Object target;
    /**
     * Holds the render epoch in mode 0 and the start layer index in mode 1.
     */
    public final int requestId;
    /**
     * Holds a string resource id for the toast in mode 0 and the render generation in mode 1.
     */
    public final int resId;
    /**
     * Holds PreviewBitmaps in mode 0 and the list of layer sources in mode 1.
     */
    public final Object payload;

    public ImageStudioTask2(
        ImageStudioActivity activity,
        int requestId,
        CollageEditorView editor,
        PreviewBitmaps previews,
        int loadedMessageId
    ) {
        this.mode = 0;
        this.target = activity;
        this.requestId = requestId;
        this.controller = editor;
        this.payload = previews;
        this.resId = loadedMessageId;
    }

    public ImageStudioTask2(
        CollageEditorView controller,
        ImageStudioCollageProject.State collageState,
        int startIndex,
        int renderVersion,
        List sources
    ) {
        this.mode = 1;
        this.controller = controller;
        this.target = collageState;
        this.requestId = startIndex;
        this.resId = renderVersion;
        this.payload = sources;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
            {
                ImageStudioActivity imageStudioActivity = (ImageStudioActivity)this.target;
                int requestId = this.requestId;
                CollageEditorView collageEditorView = this.controller;
                PreviewBitmaps previews = (PreviewBitmaps)this.payload;
                int resId = this.resId;
                // The token is cleared before the staleness check, so it is released whether the
                // previews are used or discarded.
                imageStudioActivity.clearRenderToken(requestId);
                // A delivery is stale when the activity is destroyed, a newer render epoch has
                // started, or the editor view was replaced. The bitmaps are then released, since
                // nothing else will take them.
                if (imageStudioActivity.destroyed || imageStudioActivity.renderEpoch != requestId || imageStudioActivity.editorView != collageEditorView) {
                    if (previews != null) {
                        previews.release();
                    }
                    break;
                }
                // Only the first result is installed. If a preview is already shown, the new
                // bitmaps are released rather than left unreferenced.
                if (imageStudioActivity.previewBitmap == null && previews != null) {
                    imageStudioActivity.previewBitmap = previews.original;
                    imageStudioActivity.overlayBitmap = previews.preview;
                    imageStudioActivity.renderedBitmap = previews.overlay;
                    collageEditorView.setImages(previews.original, previews.preview, previews.overlay, null);
                } else if (previews != null) {
                    previews.release();
                }
                // The panel refresh and the toast run even when previews was null.
                collageEditorView.colorPanel2.refresh();
                collageEditorView.showToast(imageStudioActivity.getString(resId));
                break;
            }
            default:
            {
                CollageEditorView collageEditorView = this.controller;
                ImageStudioCollageProject.State collageState = (ImageStudioCollageProject.State)this.target;
                int startIndex = this.requestId;
                int renderVersion = this.resId;
                List sources = (List)this.payload;
                for (int index = 0; index < collageState.layers.size(); index++) {
                    // A negative start index renders every layer; otherwise only the layer at the start index.
                    int layerIndex = startIndex >= 0 ? (startIndex + index) % collageState.layers.size() : index;
                    // With a start index only the first pass renders. For example, start 5 with 3
                    // layers renders layer 2 and then returns.
                    if (startIndex >= 0 && index > 0) {
                        return;
                    }
                    ImageStudioCollageProject.Layer layer = (ImageStudioCollageProject.Layer)collageState.layers.get(layerIndex);
                    // Stops as soon as the editor moves to a newer generation, so no decode is
                    // spent on an outdated layout.
                    if (renderVersion != collageEditorView.renderGeneration) {
                        return;
                    }
                    ImageStudioCollageProject.Source source = (ImageStudioCollageProject.Source)sources.get(layer.sourceIndex);
                    String cacheKey = CollageEditorView.layerCacheKey(source, layer);
                    LinkedHashMap linkedHashMap = collageEditorView.overlayBitmapCache;
                    // The cache lookup is synchronized on the cache map itself, and layers whose
                    // key is already present are skipped without decoding.
                    synchronized (linkedHashMap) {
                        if (collageEditorView.overlayBitmapCache.containsKey(cacheKey)) {
                            continue;
                        }
                    }
                    Bitmap decoded = null;
                    Bitmap adjusted;
                    try {
                        // Long-stitch layouts decode at 3200 instead of 1600, the size passed as
                        // the first argument to decodePreviews. Only the single bitmap for this
                        // source is taken from the result.
                        decoded = (Bitmap)CollageRenderer.decodePreviews("longStitch".equals(collageEditorView.layoutMode) ? 3200 : 1600,
                                collageEditorView.getContext(), Collections.singletonList(source)).get(0);
                        adjusted = CollageRenderer.applyFilters(collageEditorView.getContext(), source, decoded, layer);
                    }
                    catch (Exception exception) {
                        // An exception in decoding or filtering skips only this layer. The partial
                        // decode is freed and adjusted becomes null, so nothing is posted.
                        if (decoded != null && !decoded.isRecycled()) {
                            decoded.recycle();
                        }
                        adjusted = null;
                    }
                    catch (Throwable throwable) {
                        // Any other throwable also frees the decoded bitmap before it propagates
                        // and ends the run.
                        if (decoded != null && !decoded.isRecycled()) {
                            decoded.recycle();
                        }
                        throw throwable;
                    }
                    // The decoded source is no longer needed once an adjusted copy exists.
                    if (decoded != null && adjusted != decoded && !decoded.isRecycled()) {
                        decoded.recycle();
                    }
                    if (adjusted != null) {
                        // The generation is checked again after the slow decode, and an outdated
                        // result is recycled here because it will never reach the cache.
                        if (renderVersion != collageEditorView.renderGeneration) {
                            adjusted.recycle();
                            return;
                        }
                        // Posts the bitmap with its cache key and generation to the main looper
                        // via CameraTask; this thread does not touch the bitmap afterwards.
                        new Handler(Looper.getMainLooper()).post(new CameraTask(collageEditorView, renderVersion, adjusted, cacheKey, 13));
                    }
                }
                break;
            }
        }
    }
}
