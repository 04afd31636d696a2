/*
 * A deferred retry that a CameraController runs later: kind 0 retries an image save with the
 * stored token, and any other kind retries a raw develop. The controller's pendingImageSave or
 * pendingRawDevelop slot acts as ownership. The retry runs only while that slot still holds this
 * exact instance, and the slot is cleared before retrying, so a replaced or withdrawn callback
 * does nothing.
 */
package app.camera;

public final class PendingCallback implements Runnable {
    public final int kind;
    public final CameraController owner;
    public final long token;
    public final CancellableTask result;

    public PendingCallback(CameraController owner, long token, CancellableTask result, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.token = token;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                CameraController controller = owner;
                // The identity comparison drops runs from callbacks the controller has already
                // replaced, and clearing the slot first lets the retry install a new one.
                if (controller.pendingImageSave == this) {
                    controller.pendingImageSave = null;
                    controller.retrySave(token, (ImageSaveTask) result);
                }
                return;
            }
            default: {
                CameraController controller = owner;
                if (controller.pendingRawDevelop == this) {
                    controller.pendingRawDevelop = null;
                    controller.retryDevelop(token, (RawDevelopCallback) result);
                }
            }
        }
    }
}
