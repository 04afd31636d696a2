package app.camera;

import android.util.Log;

import com.mm.camera.MainActivity;

import java.io.IOException;

/**
 * Warms the GPU photo path for the recipe the camera will shoot with (DeferredCaptureTask hands
 * it to the I/O executor once the screen is idle): option is the capture style, factor the
 * highlight diffusion, detail what asked for it. A prewarm the renderer defers is tried again
 * through a new DeferredCaptureTask; a finished one clears the pending recipe.
 */
public final class PhotoPrewarmTask implements Runnable {
    private static final String TAG = "MMPhotoPrewarm";

    public final MainActivity activity;
    public final int photoCount;
    public final String recipeId;
    public final String detail;
    public final int option;
    public final double factor;

    public PhotoPrewarmTask(MainActivity activity, int photoCount, String recipeId, String detail, int option, double factor) {
        this.activity = activity;
        this.photoCount = photoCount;
        this.recipeId = recipeId;
        this.detail = detail;
        this.option = option;
        this.factor = factor;
    }

    @Override
    public void run() {
        boolean done;
        try {
            done = new PhotoPipeline(activity, false).prewarmRecipe(recipeId, option, factor);
        } catch (IOException | RuntimeException error) {
            Log.w(TAG, "Photo prewarm failed recipe=" + recipeId + " detail=" + detail, error);
            done = true;
        }
        final boolean finished = done;
        activity.runOnUiThread(() -> {
            // A newer capture or recipe replaced this one: it is left alone.
            if (photoCount != activity.photoCount || !recipeId.equals(activity.recipeId)) {
                return;
            }
            if (finished) {
                activity.recipeId = null;
            } else if (activity.focusRing == null && activity.viewfinder != null) {
                DeferredCaptureTask retry = new DeferredCaptureTask(activity, photoCount, recipeId, detail, option, factor);
                activity.focusRing = retry;
                activity.viewfinder.postDelayed(retry, 750L);
            }
        });
    }
}
