/*
 * Turns pinch gestures into zoom changes in one of two modes, chosen by the zoomInteractionMode
 * setting. onScaleBegin sets the shared flags and cancels a pending callback on the texture view.
 * onScale runs on each gesture step: normal mode multiplies the current zoom and sends the result
 * to the camera through frameSink, while wireframe mode divides the stored target factor and
 * drives only the preview and setBrightness. onScaleEnd saves the settings and applies the stored
 * target through setZoom. The one-element arrays are shared with the code that creates the
 * listener.
 */
package app.camera;

import android.view.ScaleGestureDetector;
import android.view.TextureView;

import com.mm.camera.MainActivity;

import java.util.EnumMap;
import java.util.List;

/**
 * Pinch-to-zoom listener for the camera viewfinder.
 *
 * <p>Shared state is passed in as one-element arrays so it can be changed from other callbacks.</p>
 */
public final class ZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    public final MainActivity activity;
    public final boolean[] scalingActive;
    public final boolean[] scalingPending;
    public final Runnable[] pendingCallbacks;
    public final TextureView textureView;
    public final boolean[] blocked;

    public ZoomGestureListener(MainActivity activity, boolean[] scalingActive,
            boolean[] scalingPending, Runnable[] pendingCallbacks,
            TextureView textureView, boolean[] blocked) {
        super();
        this.activity = activity;
        this.scalingActive = scalingActive;
        this.scalingPending = scalingPending;
        this.pendingCallbacks = pendingCallbacks;
        this.textureView = textureView;
        this.blocked = blocked;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        // Zoom is blocked while a request is pending, or while the gallery view is shown without
        // the grid; onScaleBegin applies the same rule.
        boolean navigating = this.activity.pendingRequest != null;
        boolean customLayout = this.activity.galleryView != null;
        boolean showGrid = this.activity.showGrid;
        boolean blocked = navigating || (customLayout && !showGrid);

        if (!this.blocked[0] && !blocked && this.activity.shotSettings != null
                && this.activity.frameSink.isReady()) {
            boolean wireframeMode =
                    "wireframe".equals(this.activity.mSwitch_style.getSelection("zoomInteractionMode"));
            float currentZoom = this.activity.getZoomLevel();
            float sliderZoom = (float) this.activity.mSwitch_style
                    .getNumber("wireframeTargetZoomFactor");
            float scaleFactor = detector.getScaleFactor();
            float minZoom = this.activity.getMinZoom();
            float maxZoom;
            if (wireframeMode) {
                maxZoom = this.activity.getMaxZoom();
                // In wireframe mode the upper bound rises to the largest scale among the non-null
                // photo entries. For example, a max zoom of 10 with an entry of scale 15 gives 15.
                for (ValueOption sel : (List<ValueOption>) this.activity.getPhotos()) {
                    if (sel != null) {
                        maxZoom = Math.max(maxZoom, sel.scale);
                    }
                }
            } else {
                maxZoom = this.activity.getMaxZoom();
            }

            EnumMap layouts = QuickControlLayouts.layouts;
            // Invalid input throws instead of returning false, so a non-finite zoom, a
            // non-positive factor or minimum, or a maximum below the minimum ends the gesture step
            // with an exception.
            if (!Float.isFinite(currentZoom) || !Float.isFinite(sliderZoom)
                    || !Float.isFinite(scaleFactor) || !Float.isFinite(minZoom)
                    || !Float.isFinite(maxZoom) || scaleFactor <= 0.0f || minZoom <= 0.0f
                    || maxZoom < minZoom) {
                throw new IllegalArgumentException("Invalid Quick Controls zoom update");
            }

            float clamped = Math.max(minZoom, Math.min(maxZoom, currentZoom));
            float requested;
            if (wireframeMode) {
                // Wireframe: the stored target is divided by the scale factor, so a target of 2
                // with a factor of 1.25 gives 1.6. Normal: the current zoom is multiplied, so 2 ×
                // 1.25 gives 2.5, then clamped to the bounds.
                requested = Math.max(minZoom, Math.min(maxZoom, sliderZoom / scaleFactor));
            } else {
                clamped = Math.max(minZoom, Math.min(maxZoom, scaleFactor * currentZoom));
                requested = clamped;
            }
            if (wireframeMode) {
                Math.max(1.0f, requested / Math.max(minZoom, clamped));
            }

            // The target factor is stored on every step in both modes. The metadata key depends on
            // the camera facing and is skipped when it is null.
            this.activity.mSwitch_style.setNumber(requested, "wireframeTargetZoomFactor");
            String captureKey = this.activity.isFrontCamera
                    ? this.activity.defaultRecipe : this.activity.currentSystemLocale;
            if (captureKey != null && Float.isFinite(requested) && !(requested <= 0.0f)) {
                this.activity.pendingMetadata.put(captureKey, requested);
            }

            if (wireframeMode) {
                this.activity.setBrightness(requested);
            }
            // Update viewfinder transform.
            this.activity.viewfinder.setZoomAwarePreview(requested, !wireframeMode ? clamped : currentZoom, wireframeMode);
            // In normal mode the new zoom also goes to the camera.
            if (!wireframeMode) {
                // Settings are reapplied only when frameSink has a current overlay state.
                this.activity.frameSink.setTarget(this.activity.clampZoom(clamped));
                OverlayState live = this.activity.frameSink.current();
                if (live != null) {
                    this.activity.applySettings(this.activity.shotSettings, live);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {
        // The flags are set and the pending callback is removed even when this method returns
        // false and the gesture is then ignored.
        this.scalingActive[0] = true;
        this.scalingPending[0] = true;
        Runnable pending = this.pendingCallbacks[0];
        if (pending != null) {
            this.textureView.removeCallbacks(pending);
        }
        boolean navigating = this.activity.pendingRequest != null;
        boolean customLayout = this.activity.galleryView != null;
        boolean showGrid = this.activity.showGrid;
        return !this.blocked[0]
                && this.activity.frameSink.isReady()
                && !navigating
                && !(customLayout && !showGrid)
                && this.activity.shotSettings != null;
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector detector) {
        // The settings are saved before setZoom reads the stored target back, so the value applied
        // at the end is the last one stored by onScale.
        this.activity.mutex_double.save(this.activity.mSwitch_style);
        MainActivity activity = this.activity;
        activity.setZoom((float) activity.mSwitch_style.getNumber("wireframeTargetZoomFactor"));
    }

}
