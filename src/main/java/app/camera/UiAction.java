package app.camera;

/**
 * Click action of an indexed overlay button: kind 0 picks video stabilization option index (the
 * same as tapping it, button positions 11 to 14), kind 1 opens the creator HUD's pinned control
 * at index.
 */
public final class UiAction implements Runnable {
    public final CameraOverlayView overlay;
    public final int index;
    public final int kind;

    public UiAction(CameraOverlayView overlay, int index, int kind) {
        this.overlay = overlay;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public void run() {
        ToolbarActions callbacks = overlay.controller;
        if (callbacks == null || !overlay.enabled) {
            return;
        }
        if (kind == 0) {
            overlay.performButtonAction(11 + index, callbacks);
        } else {
            overlay.openPanelItem(callbacks, index);
        }
    }
}
