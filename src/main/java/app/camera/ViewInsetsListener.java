/*
 * Applies window insets to a CameraPickerScene and its anchor menu. When any of the four values
 * differs from those stored, they are stored clamped at zero and copied to the menu. The menu is
 * laid out again only while open, and the scene is always marked dirty, laid out again and
 * redrawn.
 */
package app.camera;

public final class ViewInsetsListener implements BoundsListener {
    public final CameraPickerScene view;

    public ViewInsetsListener(CameraPickerScene scene) {
        this.view = scene;
    }

    @Override
    public void onBoundsChanged(int i, int i1, int i2, int i3) {
        CameraPickerScene view = this.view;
        // Raw values are compared with stored clamped ones, so a negative inset re-runs the update
        // on every call; for example, stored left 0 with incoming -5 updates to 0 again.
        if (view.insetLeft == i && view.insetTop == i1 && view.insetRight == i2 && view.insetBottom == i3) {
            return;
        }
        view.insetLeft = Math.max(0, i);
        view.insetTop = Math.max(0, i1);
        view.insetRight = Math.max(0, i2);
        view.insetBottom = Math.max(0, i3);
        int i4 = view.insetLeft;
        int i5 = view.insetTop;
        int i6 = view.insetRight;
        int i7 = view.insetBottom;
        AnchorMenuView anchorMenuView = view.anchorMenu;
        anchorMenuView.insetLeft = Math.max(0, i4);
        anchorMenuView.insetTop = Math.max(0, i5);
        anchorMenuView.insetRight = Math.max(0, i6);
        anchorMenuView.insetBottom = Math.max(0, i7);
        // A closed menu keeps the new insets without a layout pass, while the scene below is laid
        // out regardless.
        if (anchorMenuView.open) {
            anchorMenuView.requestLayout();
        }
        view.layoutDirty = true;
        view.requestLayout();
        view.invalidate();
    }
}
