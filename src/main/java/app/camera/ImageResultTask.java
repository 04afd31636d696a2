/*
 * Runnable that finishes a camera image request on CameraBaseActivity, branching on kind. Kind 0
 * closes the camera and saves the bitmap with the request's options. Any other kind shows the
 * bitmap as the overlay preview tagged with the request id, closes the camera and shows a message.
 * If the activity is finishing, destroyed or has no overlay, the bitmap is recycled instead.
 */
package app.camera;

import android.graphics.Bitmap;

public final class ImageResultTask implements Runnable {
    public final int kind;
    public final LocationRequest request;
    public final CameraBaseActivity activity;
    public final Bitmap bitmap;

    public ImageResultTask(CameraBaseActivity cameraBaseActivity, LocationRequest locationRequest, Bitmap bitmap, int value) {
        this.kind = value;
        this.activity = cameraBaseActivity;
        this.request = locationRequest;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                CameraBaseActivity cameraBaseActivity = this.activity;
                cameraBaseActivity.closeCamera();
                cameraBaseActivity.saveBitmap(this.request.options, this.bitmap);
                break;
            }
            default: {
                CameraBaseActivity cameraBaseActivity = this.activity;
                Bitmap bitmap = this.bitmap;
                // When the activity can no longer show the bitmap, it is recycled here so it does
                // not hold memory.
                if (cameraBaseActivity.isFinishing() || cameraBaseActivity.isDestroyed() || cameraBaseActivity.overlayView == null) {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                } else {
                    cameraBaseActivity.overlayView.setPreviewBitmap(bitmap, this.request.requestId);
                }
                cameraBaseActivity.closeCamera();
                cameraBaseActivity.showMessage(cameraBaseActivity.getText(2131690228));
            }
        }
        return;
    }
}
