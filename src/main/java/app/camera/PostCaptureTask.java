/*
 * Runs the after-capture steps on the activity in a fixed order: startRecording, hand the captured
 * bitmap to the viewfinder tagged with the request's id, closeCamera, then at most one notice. The
 * save-failed message takes priority, then the one-time compression fallback notice, then the
 * unsupported-effect warning.
 */
package app.camera;

import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.mm.camera.MainActivity;
import com.mm.camera.R;

public final class PostCaptureTask implements Runnable {
    public final MainActivity activity;
    public final LocationRequest request;
    public final Bitmap bitmap;
    public final boolean showError;
    public final boolean jpegFallback;
    public final boolean showWarning;

    public PostCaptureTask(MainActivity activity, LocationRequest request, Bitmap bitmap, boolean showError, boolean jpegFallback, boolean showWarning) {
        this.activity = activity;
        this.request = request;
        this.bitmap = bitmap;
        this.showError = showError;
        this.jpegFallback = jpegFallback;
        this.showWarning = showWarning;
    }

    @Override
    public void run() {
        activity.startRecording();
        // If the activity is finishing, destroyed or has no viewfinder, the bitmap has no receiver
        // and is recycled here to free its pixels.
        if (!activity.isFinishing() && !activity.isDestroyed() && activity.viewfinder != null) {
            activity.viewfinder.setPreviewBitmap(bitmap, request.requestId);
        } else if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        activity.closeCamera();
        if (showError) {
            activity.showMessage(activity.getText(R.string.mm_camera_save_failed));
        } else if (jpegFallback) {
            // The fallback notice is shown only once.
            SharedPreferences prefs = activity.getSharedPreferences("mm-camera-negative-notices-v1", 0);
            // The flag persists in shared preferences, so later fallbacks show nothing at all; the
            // unsupported-effect warning is not reached while jpegFallback is true. apply writes
            // the flag asynchronously.
            if (!prefs.getBoolean("jpegFallbackShown", false)) {
                prefs.edit().putBoolean("jpegFallbackShown", true).apply();
                activity.showMessage(activity.getText(R.string.mm_camera_requested_compression_unavailable));
            }
        } else if (showWarning) {
            activity.showMessage(activity.getText(R.string.unsupported_effect));
        }
    }
}
