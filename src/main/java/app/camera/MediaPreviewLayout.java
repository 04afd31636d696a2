/*
 * A full-size page for an ImagePagerView host, stacking a fit-center image, a loading spinner, a
 * play icon and a back arrow, each sized from the host's density. A thumbnail is applied only when
 * its request code and path match the page's current ones, so a late result for another item is
 * ignored. releasePlayer tears down an optional VideoView and its queued reset callback.
 * updateButtonLayout positions the back arrow and the video from host offsets.
 */
package app.camera;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.mm.camera.ImageDetailActivity;

import ui.overlay.IconView;

public final class MediaPreviewLayout extends FrameLayout {
    public final ImagePagerView host;
    public final ImageView imageView;
    public final ProgressBar progressBar;
    public final IconView playButton;
    public final PreviewView backButton;
    public String currentPath;
    public int requestCode;
    public VideoView videoView;
    public boolean prepared;
    public boolean completed;
    public boolean layoutSkipped;
    public ActionRunnable pendingReset;

    /**
     * Children are added bottom to top, so FrameLayout draws the back arrow above the play icon,
     * spinner and image.
     */
    public MediaPreviewLayout(ImagePagerView host, ImageDetailActivity imageDetailActivity) {
        super(imageDetailActivity);
        this.host = host;
        setBackgroundColor(-16777216); // 0xff000000
        setClipChildren(true);
        ImageView imageView = new ImageView(imageDetailActivity);
        this.imageView = imageView;
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setContentDescription(imageDetailActivity.getString(2131690207));
        addView(imageView, new FrameLayout.LayoutParams(-1, -1));
        ProgressBar loading = new ProgressBar(imageDetailActivity);
        this.progressBar = loading;
        // The height is 42 times density, rounded; for example, 84px at density 2.0.
        addView(loading, new FrameLayout.LayoutParams(ImagePagerView.dpToPx(host, 42), Math.round(42.0f * host.density), Gravity.CENTER));
        IconView play = new IconView(imageDetailActivity);
        FrameLayout.LayoutParams playParams = new FrameLayout.LayoutParams(Math.round(68.0f * host.density), Math.round(68.0f * host.density));
        playParams.gravity = Gravity.CENTER;
        playButton = play;
        addView(play, playParams);
        PreviewView backArrow = new PreviewView(host, imageDetailActivity);
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(Math.round(30.0f * host.density), Math.round(30.0f * host.density));
        backParams.leftMargin = Math.round(12.0f * host.density);
        // At density 3.0 the arrow is 90px square, 36px from the left and 180px from the top.
        backParams.topMargin = Math.round(60.0f * host.density);
        backButton = backArrow;
        addView(backArrow, backParams);
    }

    public final void releasePlayer() {
        if (pendingReset != null) {
            removeCallbacks(pendingReset);
        }
        pendingReset = null;
        if (videoView == null) {
            return;
        }
        // Listeners are detached first so that none of them can call back into this layout once
        // the player is torn down and removed.
        videoView.setOnPreparedListener(null);
        videoView.setOnCompletionListener(null);
        videoView.setOnErrorListener(null);
        videoView.animate().cancel();
        videoView.stopPlayback();
        removeView(videoView);
        videoView = null;
        layoutSkipped = false;
        completed = false;
    }

    public final boolean applyThumbnail(int requestCode, Bitmap thumbnail, String path) {
        // A result for another request code or path returns false and changes nothing.
        if (this.requestCode == requestCode && currentPath != null && currentPath.equals(path)) {
            progressBar.setVisibility(View.GONE);
            // A null thumbnail still hides the spinner and counts as applied, leaving the previous
            // image in place.
            if (thumbnail != null) {
                imageView.setImageBitmap(thumbnail);
            }
            // The host re-clamps its pan and reapplies its transform only when this layout is at
            // index 1 of host.pages.
            if (this == this.host.pages[1]) {
                this.host.clampPan();
                this.host.applyPageTransform();
            }
            return true;
        }
        return false;
    }

    public final void updateButtonLayout() {
        FrameLayout.LayoutParams backParams = (FrameLayout.LayoutParams) backButton.getLayoutParams();
        // Fixed offsets are added to the host's viewWidth and viewHeight. For example, viewWidth 0
        // at density 2.0 gives leftMargin 24px, and topMargin becomes viewHeight plus 16px.
        backParams.leftMargin = host.viewWidth + Math.round(12.0f * host.density);
        backParams.topMargin = host.viewHeight + Math.round(8.0f * host.density);
        backButton.setLayoutParams(backParams);
        // While layoutSkipped is set the video keeps its current margins; releasePlayer clears the
        // flag.
        if (videoView != null && !layoutSkipped) {
            FrameLayout.LayoutParams videoParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
            videoParams.setMargins(host.viewWidth, host.viewHeight, host.pageSpacing, host.lastIndex);
            videoView.setLayoutParams(videoParams);
        }
    }
}
