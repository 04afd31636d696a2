package app.camera;

/**
 * Animation listener that, for each value, gets x and y from the stored start and end points
 * through ConstantLookups.interpolateFloat. It passes them to applyDismissDrag after dividing both
 * by the view's density, and x also by 0.55.
 */
public final class PanZoomStep implements FloatValueListener {
    public final ImagePagerView view;
    public final float startX;
    public final float endX;
    public final float startY;
    public final float endY;

    public PanZoomStep(ImagePagerView view, float startX, float endX, float startY, float endY) {
        this.view = view;
        this.startX = startX;
        this.endX = endX;
        this.startY = startY;
        this.endY = endY;
    }

    @Override
    public void onValueChanged(float value) {
        float x = ConstantLookups.interpolateFloat(this.endX, this.startX, value, this.startX);
        float y = ConstantLookups.interpolateFloat(this.endY, this.startY, value, this.startY);
        this.view.applyDismissDrag(x / this.view.density / 0.55f, y / this.view.density);
    }
}
