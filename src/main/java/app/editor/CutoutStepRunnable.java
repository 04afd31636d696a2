/*
 * Runs one step of the cutout editor's lifecycle for a CutoutEditorController, chosen by the
 * action code. Action 0 loads the layer's source image and optional mask, encodes them as PNG data
 * URIs and posts an initializeCutout event. If that fails, it posts action 1 to the main handler,
 * which shows a toast and releases the controller if it is still active. Action 2 reports a failed
 * cutout commit, action 3 releases the controller, and any other code pushes the viewport.
 */
package app.editor;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;
import android.widget.Toast;

import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.CompositeRenderer;
import com.mm.camera.editor.ImageStudioActivity;
import app.camera.OaidFetcher;

import java.io.File;
import java.util.List;
import java.util.concurrent.Future;

public final class CutoutStepRunnable
        implements Runnable {
    /**
     * Selects the branch in run; every value other than 0 to 3 falls to the default branch.
     */
    public final int action;
    public final CutoutEditorController controller;

    public CutoutStepRunnable(CutoutEditorController cutoutEditorController, int action) {
        this.action = action;
        this.controller = cutoutEditorController;
    }

    @Override
    public final void run() {
        switch (this.action) {
            default: {
                this.controller.pushViewport();
                return;
            }
            case 3: {
                this.controller.release();
                return;
            }
            case 2: {
                CutoutEditorController controller = this.controller;
                // Marks the controller not ready and turns off cropping before the page is told
                // that the commit failed.
                controller.ready = false;
                CollageEditorView editorView = controller.editorView;
                if (editorView != null) {
                    editorView.cropEnabled = false;
                }
                controller.postJsEvent("cutoutCommitted", Boolean.FALSE, "\u8499\u7248\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                return;
            }
            case 1: {
                CutoutEditorController controller = this.controller;
                // Skips the toast and the release when the controller is already inactive, e.g.
                // when it was released before this posted step ran.
                if (!controller.active) {
                    return;
                }
                Toast.makeText(controller.activity, "\u62a0\u56fe\u7f16\u8f91\u5668\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u8fdb\u5165", Toast.LENGTH_LONG).show();
                controller.release();
                return;
            }
            case 0: {
                CutoutEditorController controller = this.controller;
                String layerId = controller.backendName;
                File file = controller.cacheFile;
                Bitmap sourceBitmap = null;
                Bitmap maskBitmap = null;
                try {
                    ImageStudioProject project = ImageStudioProject.openRecipeProject(controller.currentSourceId);
                    Layer layer = project.readLayerState().findLayer(layerId);
                    SystemClock.uptimeMillis();
                    Future future;
                    if (controller.editorView == null) {
                        future = null;
                    } else {
                        // The workspace task starts before the image work below so the two can
                        // overlap; future.get later blocks until the task finishes.
                        future = controller.callbackExecutor.submit(new OaidFetcher(1, controller));
                    }
                    String revision = "";
                    // Revision stays empty if no page id matches the asset; if several pages
                    // match, the last one wins.
                    for (DesignPage page : (List<DesignPage>) project.getSourceAssets()) {
                        if (layer.assetId.equals(page.id)) {
                            revision = page.sha256;
                        }
                    }
                    // Encoded source images are cached per file, asset and revision
                    String cacheKey = file.getAbsolutePath() + "|" + layer.assetId + "|" + revision;
                    // A file at /c/p with asset a1 and revision r9 gives the key /c/p|a1|r9, so a
                    // changed sha256 misses the cache and the image is encoded again.
                    LruCache cache = CutoutEditorController.MEMORY_BUDGET;
                    byte[] sourcePng = (byte[]) cache.get(cacheKey);
                    ImageStudioActivity activity = controller.activity;
                    // On a cache hit no bitmap is decoded, so sourceBitmap stays null and finally
                    // has nothing to recycle; on a miss the asset is loaded with 2048 as its size
                    // argument and its PNG is stored for later runs.
                    if (sourcePng == null) {
                        sourceBitmap = CompositeRenderer.loadDesignAsset(activity, file, project.getSourceAssets(), layer.assetId, 2048);
                        sourcePng = CutoutEditorController.encodePng(sourceBitmap);
                        cache.put(cacheKey, sourcePng);
                    }
                    I1.t_2 payload = new I1.t_2();
                    payload.putString("source", CutoutEditorController.toPngDataUri(sourcePng));
                    // hasMask follows the layer kind, while the mask data itself is added only
                    // when a mask asset id is set.
                    payload.putBoolean("hasMask", "cutout".equals(layer.kind));
                    payload.putString("accent", "#ff573f");
                    payload.putString("displayTransport", "rgba");
                    payload.putBoolean("fastBrush", Boolean.TRUE);
                    // The numbers 255, 87 and 63 are the accent #ff573f written in decimal.
                    I1.p_2 overlayColor = new I1.p_2();
                    overlayColor.addNumber(255);
                    overlayColor.addNumber(87);
                    overlayColor.addNumber(63);
                    payload.put(overlayColor, "overlayColor");
                    if (layer.cutoutMaskAssetId != null) {
                        maskBitmap = CompositeRenderer.loadDesignAsset(activity, file, project.getSourceAssets(), layer.cutoutMaskAssetId, 2048);
                        payload.putString("mask", CutoutEditorController.toPngDataUri(CutoutEditorController.encodePng(maskBitmap)));
                    }
                    // A failure inside the workspace task comes out of get as an exception and
                    // takes the catch path.
                    if (future != null) {
                        payload.put((I1.q_2) future.get(), "workspace");
                    } else {
                        // Without an editor view, the workspace is built from the first entry in
                        // the recipe's layers array for currentSourceId.
                        I1.t_2 workspace = new I1.t_2();
                        workspace.put(w0.a_2.q(controller.currentSourceId).asObject().getObject("recipe").getArray("layers").get(0), "layer");
                        payload.put(workspace, "workspace");
                    }
                    controller.postJsEvent("initializeCutout", payload);
                } catch (Exception e) {
                    Log.e("CutoutEditor", "Unable to initialize cutout layer " + layerId, e);
                    // Failure handling is posted to the main handler rather than run inline, so
                    // the toast and the release run there.
                    controller.mainHandler.post(new CutoutStepRunnable(controller, 1));
                } finally {
                    // Bitmaps are only needed until their PNG data has been built
                    if (sourceBitmap != null) {
                        sourceBitmap.recycle();
                    }
                    if (maskBitmap != null) {
                        maskBitmap.recycle();
                    }
                }
                return;
            }
        }
    }
}
