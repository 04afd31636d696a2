/*
 * Runnable with two jobs picked by constructor, sharing the same fields. Mode 0 hands the result
 * of a double-exposure preview preparation back to a CameraController: under the controller's lock
 * it discards stale results, records or clears the prepared preview, and takes the current
 * exposure settings and a new preview token, then applies that request outside the lock. Mode 1
 * loads a bitmap for a pager item and posts the outcome back to the pager.
 */
package app.camera;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;

public final class PreviewTask implements Runnable {
    public final int mode;
    public final Object target;
    public final long generation;
    /**
     * payload holds the error (mode 0) or the item (mode 1); result holds the prepared preview or
     * the URI; width and height hold scale and peer fd or the bitmap size.
     */
    public final Object payload;
    public final Object result;
    public final int width;
    public final int height;

    public PreviewTask(CameraController target, long generation, Throwable error, PromptState preparedPreview, int scale, int peerFd) {
        this.mode = 0;
        this.target = target;
        this.generation = generation;
        this.payload = error;
        this.result = preparedPreview;
        this.width = scale;
        this.height = peerFd;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                CameraController controller = (CameraController) target;
                long generation = this.generation;
                Throwable error = (Throwable) this.payload;
                PromptState preparedPreview = (PromptState) this.result;
                int scale = width;
                int peerFd = height;
                PreviewRequest request;
                long token;
                synchronized (controller) {
                    // Results of an outdated preparation are dropped.
                    if (generation != controller.prepareGeneration) {
                        return;
                    } else {
                        // Pending and progress reset on success and failure alike; the preview is
                        // kept only with no error and a non-null preview, otherwise all three
                        // prepared fields reset.
                        controller.preparePending = 0;
                        controller.prepareProgress = 0;
                        if (error == null && preparedPreview != null) {
                            controller.preparedPreview = preparedPreview;
                            controller.preparedScale = scale;
                            controller.preparedPeerFd = peerFd;
                        } else {
                            controller.preparedPreview = null;
                            controller.preparedScale = 0;
                            controller.preparedPeerFd = 0;
                        }
                        request = controller.exposureSettings;
                        // Request and token are read under the same lock as the state update so
                        // they match it; applyPreviewRequest then runs without holding that lock.
                        token = ++controller.previewToken;
                    }
                }
                if (error != null) {
                    Log.w("MMPreviewRecipe", "Unable to prepare double-exposure preview", error);
                }
                controller.applyPreviewRequest(request, token);
                return;
            default:
                MediaItem4 item = (MediaItem4) this.payload;
                int width = this.width;
                int height = this.height;
                ImagePagerView pager = (ImagePagerView) this.target;
                Bitmap bitmap = null;
                try {
                    bitmap = pager.loadBitmap(item, width, height);
                } catch (IOException | RuntimeException | LinkageError | OutOfMemoryError ignored) {}
                pager.post(new ActionTask2(pager, (String) this.result, bitmap, this.generation, 7));
        }
    }

    public PreviewTask(ImagePagerView target, MediaItem4 item, int width, int height, String uri, long generation) {
        this.mode = 1;
        this.target = target;
        this.payload = item;
        this.width = width;
        this.height = height;
        this.result = uri;
        this.generation = generation;
    }
}
