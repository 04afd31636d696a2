/*
 * Runs off the main thread to build a styled cutout bitmap for one request and hand it back to the
 * main thread. It reads shared host state through owner.host. The cached bitmap supplies the
 * patch, and the recipe layer for the host's backend name supplies the effects. mainHandler
 * receives a TaskRunnable carrying the result. Whatever the outcome, a cutoutDisplayReady event
 * tagged with token goes to the JS side, so the caller gets one reply per task.
 */
package app.editor;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;
import app.camera.async.TaskRunnable;

public final class CutoutDisplayTask implements Runnable {
    public final WebPatchBridge owner;
    public final int requestId;
    public final int cropLeft;
    public final int cropTop;
    public final int cropWidth;
    public final int cropHeight;
    public final int outputWidth;
    public final int outputHeight;
    public final String maskBase64;
    public final String styleName;
    public final int token;

    public CutoutDisplayTask(
            WebPatchBridge owner,
            int requestId,
            int cropLeft,
            int cropTop,
            int cropWidth,
            int cropHeight,
            int outputWidth,
            int outputHeight,
            String maskBase64,
            String styleName,
            int token) {
        this.owner = owner;
        this.requestId = requestId;
        this.cropLeft = cropLeft;
        this.cropTop = cropTop;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.maskBase64 = maskBase64;
        this.styleName = styleName;
        this.token = token;
    }

    @Override
    public void run() {
        WebPatchBridge owner = this.owner;
        int requestId = this.requestId;
        int cropLeft = this.cropLeft;
        int cropTop = this.cropTop;
        int cropWidth = this.cropWidth;
        int cropHeight = this.cropHeight;
        int outputWidth = this.outputWidth;
        int outputHeight = this.outputHeight;
        String maskBase64 = this.maskBase64;
        String styleName = this.styleName;
        int token = this.token;
        // Both start as null so the catch block can tell which bitmaps were actually created and
        // recycle only those.
        Bitmap cropped = null;
        Bitmap styled = null;
        try {
            // Stale requests are skipped; the ready event is still sent once below.
            if (owner.host.active && requestId == owner.host.requestCounter) {
                // A malformed mask string makes Base64.decode throw IllegalArgumentException,
                // which lands in the catch block below.
                cropped = owner.host.cachedBitmap.applyPatch(
                        cropLeft, cropTop, cropWidth, cropHeight, outputWidth, outputHeight, Base64.decode(maskBase64, Base64.NO_WRAP));
                styled = cropped != null
                        ? DesignRenderer.applyEffects(
                                owner.host.activity,
                                cropped,
                                ImageStudioProject.openRecipeProject(styleName).readLayerState().findLayer(owner.host.backendName))
                        : null;
                // cropped is recycled only when applyEffects returned a different bitmap; if it
                // returned the same object, recycling it would destroy the result about to be
                // posted.
                if (cropped != null && cropped != styled) {
                    cropped.recycle();
                }
                // styled is null here when applyPatch returned null, and the TaskRunnable with
                // code 21 still receives it.
                owner.host.mainHandler.post(new TaskRunnable(owner, styled, requestId, 21));
            }
        } catch (Exception error) {
            // Each bitmap is checked before recycling because cropped may already have been
            // recycled in the try block.
            if (styled != null && !styled.isRecycled()) styled.recycle();
            if (cropped != null && !cropped.isRecycled()) cropped.recycle();
            Log.e("CutoutEditor", "Unable to update cutout display", error);
        } finally {
            // token, not requestId, is what identifies this reply on the JS side.
            owner.host.postJsEvent("cutoutDisplayReady", token);
        }
    }
}
