/*
 * One layout listener whose kind picks both the target's type and the reaction. Kind 0 passes a
 * new positive size to the activity's frameSink, and kind 1 re-anchors the permission view to the
 * viewfinder's preview bounds. Kind 2 posts a task to the carousel when the size changed, and any
 * other kind pushes the cutout editor's viewport. The target must match its kind, or the cast
 * throws ClassCastException.
 */
package app.camera;

import android.graphics.RectF;
import android.view.View;

import app.editor.CutoutEditorController;
import com.google.android.material.carousel.CarouselLayoutManager;
import com.mm.camera.MainActivity;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int kind;
    public final Object target;

    public LayoutChangeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onLayoutChange(View view, int n1, int n2, int n3, int n4, int n5, int n6, int n7, int n8) {
        data:
        {
            switch (this.kind) {
                default: {
                    final CutoutEditorController view2 = (CutoutEditorController) this.target;
                    view2.pushViewport();
                    break data;
                }
                case 2: {
                    final CarouselLayoutManager carouselLayoutManager = (CarouselLayoutManager) this.target;
                    // Compares the new width and height with the old ones from the last four
                    // arguments, so a move without a resize triggers nothing.
                    if (n3 - n1 != n7 - n5 || n4 - n2 != n8 - n6) {
                        // Posting runs the task after the current layout pass instead of inside
                        // it.
                        view.post(new ViewTaskRunnable(6, carouselLayoutManager));
                    }
                    break data;
                }
                case 1: {
                    // Kind 1 requires a MainActivity target and does nothing while permissionView
                    // is null.
                    final CameraBaseActivity callback = (MainActivity) this.target;
                    if (callback.permissionView != null) {
                        final CameraPermissionView overlayView = callback.permissionView;
                        final RectF rectF = new RectF(callback.viewfinder.previewBounds);
                        overlayView.updateAnchor(rectF);
                    }
                    break data;
                }
                case 0: {
                    final CameraBaseActivity callback2 = (CameraBaseActivity) this.target;
                    final int n9 = n3 - n1;
                    final int n10 = n4 - n2;
                    // Zero or negative sizes are ignored, and so are unchanged ones.
                    if (n9 > 0 && n10 > 0) {
                        if (n9 != n7 - n5 || n10 != n8 - n6) {
                            callback2.frameSink.onSizeChanged(n9, n10);
                        }
                        break data;
                    }
                    break data;
                }
            }
        }
    }
}
