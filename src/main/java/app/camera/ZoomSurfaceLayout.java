/*
 * Full-screen black layer that stacks a transparent VideoView under an ImageView and lets the user
 * pinch-zoom and drag both together. zoom, panX and panY are the shared state, and every change is
 * clamped by clampPan and then pushed to both children by applyTransform, in that order. All
 * touches are intercepted here and fed to a scale detector and a tap detector before panning is
 * handled. zoomAt is the static way to change zoom around a focus point.
 */
package app.camera;

import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.mm.camera.R;
import com.mm.camera.VideoPlaybackActivity;

public final class ZoomSurfaceLayout extends FrameLayout {

    public final VideoView video;
    public final ImageView image;
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;
    /**
     * The source size must be set before layoutContent does anything, and layoutContent must be
     * called again after setting it if the view already has its size.
     */
    public int sourceWidth;
    public int sourceHeight;
    /**
     * Ranges from 1 to 5 through zoomAt; at 1, pan is reset to zero.
     */
    public float zoom = 1f;
    public ViewTaskRunnable zoomCallback;
    public float panX;
    public float panY;
    /**
     * Last pointer position seen; each move pans by the distance from this point, then stores the
     * new position.
     */
    public float touchDownX;
    public float touchDownY;

    public ZoomSurfaceLayout(VideoPlaybackActivity context) {
        super(context);
        this.setBackgroundColor(0xff000000);
        this.setClipChildren(true);
        this.video = new VideoView(context);
        // The video starts fully transparent, so the image above it is what shows until the alpha
        // is raised elsewhere.
        this.video.setAlpha(0f);
        LayoutParams videoParams
                = new LayoutParams(-1, -1);
        videoParams.gravity = Gravity.CENTER;
        this.addView(this.video, videoParams);

        this.image = new ImageView(context);
        this.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams imageParams
                = new LayoutParams(-1, -1);
        imageParams.gravity = Gravity.CENTER;
        this.addView(this.image, imageParams);

        this.setTag("video.player.zoomSurface");
        this.setContentDescription(context.getString(R.string.video_player_zoom_surface));
        this.setClickable(true);
        // Both detectors get a reference to this layout, so their callbacks act on its zoom and
        // pan state.
        this.gestureDetector = new GestureDetector(context, new TapListener(this, 1));
        this.scaleDetector = new ScaleGestureDetector(context, new ZoomGestureListener2(this, 1));
    }

    /**
     * Fits the source inside the parent while keeping its aspect ratio, then sizes only the
     * VideoView to that box; the image stays full-size and relies on FIT_CENTER.
     */
    public final void layoutContent(int parentWidth, int parentHeight) {
        // Unknown parent or source sizes leave the layout unchanged rather than dividing by zero.
        if (parentWidth <= 0 || parentHeight <= 0 || this.sourceWidth <= 0 || this.sourceHeight <= 0) {
            return;
        }
        // The smaller ratio wins so nothing overflows: a 1920x1080 source in a 1080x1920 parent
        // gives min(0.5625, 1.78) = 0.5625, about 1080x608.
        final float scale = Math.min((float) parentWidth / this.sourceWidth, (float) parentHeight / this.sourceHeight);
        final int width = ExportUtils.ListUtil.scaledDimension(this.sourceWidth, scale, 1);
        final int height = ExportUtils.ListUtil.scaledDimension(this.sourceHeight, scale, 1);
        LayoutParams videoParams
                = new LayoutParams(width, height);
        videoParams.gravity = Gravity.CENTER;
        this.video.setLayoutParams(videoParams);
        LayoutParams imageParams
                = new LayoutParams(-1, -1);
        imageParams.gravity = Gravity.CENTER;
        this.image.setLayoutParams(imageParams);
        // Pan is re-clamped because a new content size changes how far the content may move.
        this.clampPan();
        this.applyTransform();
    }

    /**
     * The same scale and translation go to both children so the image and the video stay aligned.
     */
    public final void applyTransform() {
        this.video.setScaleX(this.zoom);
        this.video.setScaleY(this.zoom);
        this.video.setTranslationX(this.panX);
        this.video.setTranslationY(this.panY);
        this.image.setScaleX(this.zoom);
        this.image.setScaleY(this.zoom);
        this.image.setTranslationX(this.panX);
        this.image.setTranslationY(this.panY);
    }

    /**
     * Limits pan to half the amount by which the zoomed video overflows this view. A 1080-wide
     * video at zoom 2 in a 1080-wide view gives (2160 − 1080) × 0.5 = 540, so panX stays within
     * ±540; at zoom 1 nothing overflows and the pan is forced to 0.
     */
    public final void clampPan() {
        // The video size is floored at 1 so a not-yet-laid-out child does not collapse the bounds
        // to zero.
        final float contentWidth = Math.max(1, this.video.getWidth());
        final float contentHeight = Math.max(1, this.video.getHeight());
        final float maxX = Math.max(0f, (contentWidth * this.zoom - this.getWidth()) * .5f);
        final float maxY = Math.max(0f, (contentHeight * this.zoom - this.getHeight()) * .5f);
        this.panX = Math.max(-maxX, Math.min(maxX, this.panX));
        this.panY = Math.max(-maxY, Math.min(maxY, this.panY));
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.layoutContent(width, height);
    }

    /**
     * Returning true sends every touch to this layout, so the children never receive touch events.
     */
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event before the manual pan logic, so pinch and tap state stay
        // up to date even during a drag.
        this.scaleDetector.onTouchEvent(event);
        this.gestureDetector.onTouchEvent(event);
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            this.touchDownX = event.getX();
            this.touchDownY = event.getY();
        } else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            // When a finger goes down or up, the reference moves to pointer 0, or to pointer 1 if
            // pointer 0 is the one lifting, so the next move does not jump.
            final int index = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
            this.touchDownX = event.getX(index);
            this.touchDownY = event.getY(index);
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Dragging pans only when zoomed in and no pinch is running; otherwise the move is
            // ignored for panning.
            if (!this.scaleDetector.isInProgress() && this.zoom > 1f) {
                this.panX += event.getX() - this.touchDownX;
                this.panY += event.getY() - this.touchDownY;
                this.clampPan();
                this.applyTransform();
            }
            // The reference point is updated on every move, even without panning, so a pan that
            // starts later begins with no stored offset.
            this.touchDownX = event.getX();
            this.touchDownY = event.getY();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            this.clampPan();
            this.applyTransform();
        }
        return true;
    }

    /**
     * Returns true after the default click handling.
     */
    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Changes zoom while keeping the content under the focus point fixed on screen.
     */
    public static void zoomAt(ZoomSurfaceLayout target, float requestedZoom, float focusX, float focusY) {
        final float oldZoom = target.zoom;
        // Requests are clamped to 1 to 5, so a pinch asking for 8 stops at 5.
        final float newZoom = Math.max(1f, Math.min(5f, requestedZoom));
        // Pan is rescaled only when the zoom actually changes; the positive check on the old zoom
        // keeps the ratio from dividing by zero.
        if (oldZoom > 0f && oldZoom != newZoom) {
            final float ratio = newZoom / oldZoom;
            final float centerX = target.getWidth() * .5f;
            final float centerY = target.getHeight() * .5f;
            // Scaling about the view center pushes the focus offset out by the ratio, and pan
            // absorbs the difference. Width 1000, focus 700, pan 0, zoom 1 to 2 gives 200 − 200 ×
            // 2 = −200, so the focus point stays put.
            target.panX = (focusX - centerX) - (focusX - centerX - target.panX) * ratio;
            target.panY = (focusY - centerY) - (focusY - centerY - target.panY) * ratio;
        }
        target.zoom = newZoom;
        // Back at zoom 1 the content fits the view, so leftover pan is dropped.
        if (target.zoom <= 1f) {
            target.panX = 0f;
            target.panY = 0f;
        }
        target.clampPan();
        target.applyTransform();
    }
}
