/*
 * Handles taps for two kinds of host, chosen by index: 0 is an ImagePagerView and any other index
 * is a ZoomSurfaceLayout. A double tap toggles between normal scale and 2.5x at the tap point. On
 * the pager it animates the change and hides the overlay when zooming in. On the zoom surface it
 * is delegated to zoomAt. A confirmed single tap toggles the pager's overlay in gesture mode 1, or
 * runs the zoom surface's optional callback, and then performs a click.
 */
package app.camera;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

public final class TapListener extends GestureDetector.SimpleOnGestureListener {
    public final ViewGroup host;
    public final int index;

    public TapListener(ViewGroup host, int index) {
        super();
        this.index = index;
        this.host = host;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent event) {
        // The pager acts only when the current image is shown. Otherwise the double tap is
        // reported as unhandled.
        switch (this.index) {
            case 0: {
                ImagePagerView imagePager = (ImagePagerView)this.host;
                boolean handled = false;
                if (imagePager.isCurrentImage()) {
                    float targetScale;
                    // The 1.01 tolerance counts a near-1 scale as unzoomed. For example, scale 1.3
                    // returns to 1.0 and scale 1.0 zooms to 2.5.
                    if (imagePager.scale > 1.01F) {
                        targetScale = 1.0F;
                    } else {
                        targetScale = 2.5F;
                    }

                    float x = event.getX();
                    float y = event.getY();
                    float currentScale = imagePager.scale;
                    // The overlay fades out over 160ms only when zooming in. Zooming out leaves it
                    // as it is.
                    if (targetScale > currentScale) {
                        imagePager.setOverlayVisible(false, 160L);
                    }

                    // Animates from the current scale to the target over 220ms. The step action
                    // receives the tap coordinates.
                    imagePager.animateTo(currentScale, targetScale, 220L, ImagePagerView.enterInterpolator, new FloatStepAction(imagePager, x, y, 0), new DispatchRunnable2(imagePager, 0));
                    handled = true;
                }
                return handled;
            }
            default: {
                ZoomSurfaceLayout zoomSurface = (ZoomSurfaceLayout)this.host;
                float targetZoom;
                // The zoom surface uses a looser 1.05 tolerance. For example, zoom 1.04 counts as
                // unzoomed and goes to 2.5.
                if (zoomSurface.zoom > 1.05F) {
                    targetZoom = 1.0F;
                } else {
                    targetZoom = 2.5F;
                }
                ZoomSurfaceLayout.zoomAt(zoomSurface, targetZoom, event.getX(), event.getY());
                return true;
            }
        }
    }

    @Override
    public final boolean onDown(MotionEvent event) {
        // Both hosts return true, so every down is reported as handled.
        switch (this.index) {
            case 0: {
                return true;
            }
            default: {
                return true;
            }
        }
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent event) {
        switch (this.index) {
            case 0: {
                ImagePagerView imagePager = (ImagePagerView)this.host;
                // Toggles the overlay only in gestureMode 1 and when the page is not shifted more
                // than half a pixel. Otherwise the tap stays unhandled.
                if (imagePager.gestureMode == 1 && !(Math.abs(imagePager.pageOffsetX) > 0.5F)) {
                    imagePager.setOverlayVisible(!imagePager.overlayVisible, 180L);
                    imagePager.performClick();
                    return true;
                } else {
                    return false;
                }
            }
            default: {
                ZoomSurfaceLayout zoomSurface = (ZoomSurfaceLayout)this.host;
                // The callback is optional and runs before the click when it is set.
                if (zoomSurface.zoomCallback != null) {
                    zoomSurface.zoomCallback.run();
                }

                zoomSurface.performClick();
                return true;
            }
        }
    }
}
