/*
 * Decodes a Base64 image string into a bitmap for a CutoutEditorController and hands the processed
 * result back through the controller's mainHandler as a DispatchTask. If caching is requested and
 * the request still matches, a mutable copy replaces the payload of the controller's shared
 * cachedBitmap under that object's lock. On any exception it recycles the bitmaps it made and
 * sends a cutoutDisplayReady JS event with the index instead.
 */
package app.editor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import app.camera.DispatchTask;
import app.compat.ui.DisplayCutoutPatch;

public final class CutoutDecodeTask implements Runnable {
    public final CutoutEditorController owner;
    public final String encodedImage;
    public final boolean cacheResult;
    public final int requestId;
    public final String recipe;
    public final int index;

    public CutoutDecodeTask(CutoutEditorController cutoutEditorController, String encodedImage, boolean cacheResult, int requestId, String recipe, int index) {
        this.owner = cutoutEditorController;
        this.encodedImage = encodedImage;
        this.cacheResult = cacheResult;
        this.requestId = requestId;
        this.recipe = recipe;
        this.index = index;
    }

    @Override
    public final void run() {
        CutoutEditorController cutoutEditorController = this.owner;
        String str = this.encodedImage;
        boolean z = this.cacheResult;
        int i = this.requestId;
        String str2 = this.recipe;
        int i2 = this.index;
        Bitmap bitmap = null;
        Bitmap bitmap2 = null;
        try {
            // Flag 0 is Base64.DEFAULT; malformed input throws IllegalArgumentException, which
            // leads to the failure event.
            byte[] decode = Base64.decode(str, 0);
            // decodeByteArray returns null for undecodable bytes rather than throwing, so a null
            // bitmap is then posted with no caching or effects.
            bitmap2 = BitmapFactory.decodeByteArray(decode, 0, decode.length);
            // Caching needs the controller to be active and its requestCounter to still equal this
            // task's requestId.
            if (z && bitmap2 != null && cutoutEditorController.active && i == cutoutEditorController.requestCounter) {
                DisplayCutoutPatch editResult = cutoutEditorController.cachedBitmap;
                synchronized (editResult) {
                    if (!editResult.disabled) {
                        // A separate mutable copy is cached because bitmap2 may be recycled below.
                        Bitmap copy = bitmap2.copy(Bitmap.Config.ARGB_8888, true);
                        Bitmap previous = (Bitmap) editResult.payload;
                        if (previous != null) {
                            previous.recycle();
                        }
                        editResult.payload = copy;
                    }
                }
            }
            if (bitmap2 != null) {
                bitmap = DesignRenderer.applyEffects(cutoutEditorController.activity, bitmap2, ImageStudioProject.openRecipeProject(str2).readLayerState().findLayer(cutoutEditorController.backendName));
            }
            // Only the source is freed, and only when applyEffects returned a different bitmap, so
            // the posted bitmap stays valid.
            if (bitmap2 != null && bitmap2 != bitmap) {
                bitmap2.recycle();
            }
            cutoutEditorController.mainHandler.post(new DispatchTask(cutoutEditorController, bitmap, i, i2, 6));
            return;
        } catch (Exception e) {
            // Falls through to cleanup and failure notification.
        }
        // The isRecycled checks prevent recycling twice when both variables hold the same bitmap
        // or bitmap2 was already freed before the exception.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        if (bitmap2 != null && !bitmap2.isRecycled()) {
            bitmap2.recycle();
        }
        cutoutEditorController.postJsEvent("cutoutDisplayReady", i2);
    }
}
