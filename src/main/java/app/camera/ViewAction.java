package app.camera;

import android.view.View;

/**
 * The end of a view fade, or a tap on a view. Kind 4: the video player's poster has faded out
 * over the playing video, so it leaves the layout. Kind 10: a tap on a detail page's live-photo
 * video toggles the detail controls, as a tap on the pager does.
 */
public final class ViewAction implements Runnable, View.OnClickListener {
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
        } else if (kind == 10) {
            ImagePagerView pager = ((MediaPreviewLayout) target).host;
            pager.setOverlayVisible(!pager.overlayVisible, 180L);
        }
    }

    @Override
    public final void onClick(View view) {
        run();
    }
}
