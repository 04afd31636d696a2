package app.camera;

/**
 * The camera overlay's vertical layout (CameraOverlayView.computePanelLayout): the preview
 * rectangle, the control bar below it and the shutter bar below that, in pixels.
 */
public final class PanelLayout {
    /** The preview's left and top edge, also read as left and top. */
    public final int previewLeft;
    public final int previewTop;
    public final int left;
    public final int top;
    public final int width;
    public final int height;
    /** The control bar (controlsTop is the same edge as controlBarTop). */
    public final int controlsTop;
    public final int controlBarTop;
    public final int controlBarHeight;
    /** The shutter bar, right below the control bar. */
    public final int shutterBarTop;
    public final int shutterBarHeight;

    public PanelLayout(int previewLeft, int previewTop, int width, int height, int controlsTop,
                       int controlsHeight, int shutterBarTop, int shutterBarHeight) {
        this.previewLeft = previewLeft;
        this.previewTop = previewTop;
        this.left = previewLeft;
        this.top = previewTop;
        this.width = width;
        this.height = height;
        this.controlsTop = controlsTop;
        this.controlBarTop = controlsTop;
        this.controlBarHeight = controlsHeight;
        this.shutterBarTop = shutterBarTop;
        this.shutterBarHeight = shutterBarHeight;
    }
}
