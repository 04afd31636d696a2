/*
 * Delayed reset for the overlay's exposure and accessory values. It clears both to NaN and redraws
 * only when the reset counter, both values and the lock state still match what was captured, so
 * any newer change in between cancels the reset.
 */
package app.camera;

public final class ResetPointerTask implements Runnable {
    public final CameraOverlayView view;
    public final int id;
    public final float x;
    public final float y;

    public ResetPointerTask(CameraOverlayView view, int id, float x, float y) {
        this.view = view;
        this.id = id;
        this.x = x;
        this.y = y;
    }

    @Override
    public void run() {
        if (view.resetCount == id && view.exposureValue == x && view.accessoryValue == y && view.aeAfLockState == 1) {
            view.exposureValue = Float.NaN;
            view.accessoryValue = Float.NaN;
            view.invalidate();
        }
    }
}
