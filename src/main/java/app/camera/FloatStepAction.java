/*
 * Applies each animated float value to an ImagePagerView, reading the value differently depending
 * on mode.
 */
package app.camera;

/**
 * アニメーション値を ImagePagerView に適用する。mode 0 は指定点を中心としたズーム、
 * それ以外はドラッグ量を進行度に応じて戻す。
 */
public final class FloatStepAction implements FloatValueListener {

    public final int mode;
    public final ImagePagerView target;
    public final float startX;
    public final float startY;

    public FloatStepAction(ImagePagerView target, float startX, float startY, int mode) {
        this.mode = mode;
        this.target = target;
        this.startX = startX;
        this.startY = startY;
    }

    @Override
    public final void onValueChanged(float value) {
switch (mode) {
            case 0:
                ImagePagerView imagePagerView = target;
                float currentScale = imagePagerView.scale;
                // In mode 0 the value is the new scale. The zoom around startX, startY uses both
                // the old and new scale, so the scale is stored only afterwards; then the pan is
                // clamped and the transform applied.
                imagePagerView.zoomAround(startX, startY, currentScale, value);
                imagePagerView.scale = value;
                imagePagerView.clampPan();
                imagePagerView.applyPageTransform();
                break;
            default:
                float progress = value;
                // In other modes the value is progress, so the offset shrinks linearly: with
                // startX 100 and progress 0.25 the drag is 75, and it reaches 0 at progress 1.
                float oneMinusProgress = 1.0F - progress;
                float dx = startX * oneMinusProgress;
                float dy = startY * oneMinusProgress;
                target.applyDismissDrag(dx, dy);
                break;
        }
    }
}
