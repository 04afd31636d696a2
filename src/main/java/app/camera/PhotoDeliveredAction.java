package app.camera;

import android.graphics.Bitmap;

import com.mm.camera.R;

/**
 * Runs on the UI thread once an M3D export has been delivered to the private library: the
 * thumbnail of the rendered still goes to the overlay preview, and when the system gallery
 * publication failed the user is told the video was kept in the app only.
 */
public final class PhotoDeliveredAction implements Runnable {
    public final int kind;
    public final CameraBaseActivity activity;
    public final LocationRequest request;
    public final Bitmap thumbnail;
    public final boolean privateOnly;

    public PhotoDeliveredAction(CameraBaseActivity activity, LocationRequest request, Bitmap thumbnail,
            boolean privateOnly, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.request = request;
        this.thumbnail = thumbnail;
        this.privateOnly = privateOnly;
    }

    @Override
    public final void run() {
        CameraBaseActivity activity = this.activity;
        // Without an overlay to take it, the thumbnail is recycled here.
        if (activity.isFinishing() || activity.isDestroyed() || activity.overlayView == null) {
            if (thumbnail != null && !thumbnail.isRecycled()) {
                thumbnail.recycle();
            }
            return;
        }
        if (thumbnail != null) {
            activity.overlayView.setPreviewBitmap(thumbnail, request.requestId);
        }
        if (activity.statusText != null) {
            activity.statusText.setText("");
        }
        if (privateOnly) {
            activity.showMessage(activity.getText(R.string.photo_export_failed));
        }
        activity.updateCaptureButton();
    }
}
