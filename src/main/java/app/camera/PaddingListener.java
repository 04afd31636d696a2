/*
 * Applies inset bounds to a FrameLayout as padding. Mode 0 uses all four edges; every other mode
 * keeps only top and bottom and sets left and right to zero.
 */
package app.camera;

import android.view.View;
import android.widget.FrameLayout;

public final class PaddingListener implements BoundsListener {
    public final int mode;
    public final FrameLayout layout;

    public PaddingListener(FrameLayout layout, int mode) {
        this.mode = mode;
        this.layout = layout;
    }

    @Override
    public final void onBoundsChanged(int left, int top, int right, int bottom) {
        View view = layout;
        // Modes 1, 2 and any other value all behave the same way.
        switch (mode) {
            case 0:
                view.setPadding(left, top, right, bottom);
                return;
            case 1:
                view.setPadding(0, top, 0, bottom);
                return;
            case 2:
                view.setPadding(0, top, 0, bottom);
                return;
            default:
                view.setPadding(0, top, 0, bottom);
        }
    }
}
