package app.camera;

import android.graphics.Bitmap;

import com.mm.camera.editor.ImageStudioCutoutActivity;

import app.editor.BackgroundConfig;

/**
 * Hands a decoded background photo to the cutout screen on the main thread. A destroyed screen
 * or a request that is no longer the latest recycles the bitmap; otherwise it replaces the
 * current background and the layer is published with config.
 */
public final class CutoutBackgroundTask implements Runnable {
    public final ImageStudioCutoutActivity activity;
    public final int token;
    public final Bitmap background;
    public final String key;
    public final BackgroundConfig config;

    public CutoutBackgroundTask(ImageStudioCutoutActivity activity, int token, Bitmap background, String key,
            BackgroundConfig config) {
        this.activity = activity;
        this.token = token;
        this.background = background;
        this.key = key;
        this.config = config;
    }

    @Override
    public void run() {
        if (activity.destroyed || token != activity.requestSequence) {
            background.recycle();
            return;
        }
        Bitmap previous = activity.backgroundBitmap;
        activity.backgroundBitmap = background;
        activity.lastBackgroundKey = key;
        if (previous != null && previous != background && !previous.isRecycled()) previous.recycle();
        activity.publishLayer(config);
    }
}
