/*
 * Forwards pinch gestures by mode: mode 0 drives an ImagePagerView and any other mode drives a
 * ZoomSurfaceLayout. For the pager, onScaleBegin accepts a pinch only on the current image,
 * cancelling any running animator and setting gesture mode 4. onScale clamps and applies the new
 * scale. onScaleEnd sets gesture mode 1 and resets the zoom when the scale has come back to about
 * 1.
 */
package app.camera;

import android.animation.ValueAnimator;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;

public final class ZoomGestureListener2
extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final int mode;
    public final ViewGroup target;

    public ZoomGestureListener2(ViewGroup target, int n) {
        this.mode = n;
        this.target = target;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        switch (this.mode) {
            case 0: {
                ImagePagerView view = (ImagePagerView)this.target;
                view.gestureMode = 1;
                // The 1.001 threshold absorbs float error, so a pinch released at about 1x resets
                // the zoom.
                if (!(view.scale > 1.001f)) {
                    view.resetZoom();
                }
                return;
            }
        }
        super.onScaleEnd(detector);
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        switch (this.mode) {
            case 0: {
                ImagePagerView view = (ImagePagerView)this.target;
                float oldScale = view.scale;
                // The scale is clamped to between 1 and 5; for example, scale 4 with a factor of
                // 1.5 gives 6, which is capped at 5.
                float newScale = Math.max(1.0f, Math.min(5.0f, oldScale * detector.getScaleFactor()));
                // Both the old and new scale are passed before the scale field changes.
                view.zoomAround(detector.getFocusX(), detector.getFocusY(), oldScale, newScale);
                view.scale = newScale;
                // The overlay is hidden only on the step that first crosses above 1.001, not on
                // every later step.
                if (!(oldScale > 1.001f) && newScale > 1.001f) {
                    view.setOverlayVisible(false, 160L);
                }
                view.clampPan();
                view.applyPageTransform();
                return true;
            }
        }
        ZoomSurfaceLayout view = (ZoomSurfaceLayout)this.target;
        // The new zoom is the current zoom times this step's factor, centred on the pinch focus.
        ZoomSurfaceLayout.zoomAt(view, view.zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        return true;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {
        switch (this.mode) {
            case 0: {
                ImagePagerView view = (ImagePagerView)this.target;
                if (!view.isCurrentImage()) {
                    return false;
                }
                ValueAnimator animator = view.animator;
                view.animator = null;
                if (animator != null) {
                    animator.cancel();
                }
                view.gestureMode = 4;
                return true;
            }
        }
        // Every other mode accepts the gesture.
        return true;
    }
}
