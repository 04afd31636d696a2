package app.camera;

import android.view.View;

/**
 * The end of a view fade. Kind 4: the video player's poster has faded out over the playing video,
 * so it leaves the layout.
 */
public final class ViewAction implements Runnable {
    public final int kind;
    public final Object target;

    public ViewAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        if (kind == 4) {
            ((ZoomSurfaceLayout) target).image.setVisibility(View.GONE);
        }
    }
}
