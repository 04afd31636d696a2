package app.camera;

import android.animation.ValueAnimator;
import android.view.View;

import com.mm.camera.MainActivity;

/**
 * Hides the capture indicator in two steps. Kind 0 starts a fade-out, and any other kind completes
 * the hide. The argument is a token, and the runnable acts only while it equals
 * indicatorState.token, so a post left over from an earlier show does nothing.
 */
public final class ShowHideRunnable implements Runnable {
    public final int kind;

    public final MainActivity activity;

    public final Integer argument;

    public ShowHideRunnable(MainActivity mainActivity, Integer num, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.argument = num;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Integer num = this.argument;
        MainActivity mainActivity = this.activity;
        switch (kind) {
            case 0:
                if (mainActivity.indicatorEnabled && mainActivity.overlay != null) {
                    FlagState showState = mainActivity.indicatorState;
                    int showToken = num.intValue();
                    // Only a shown indicator that is not already hiding starts fading. Setting
                    // hiding first makes a repeated post with the same token a no-op.
                    if (showState.active && showState.shown && !showState.hiding && showToken == showState.token) {
                        showState.hiding = true;
                        CameraOverlayView overlayView = mainActivity.overlay;
                        // The counter is bumped and any running animator canceled before the new
                        // one starts. Both listeners below get the new counter value.
                        overlayView.animationDuration++;
                        ValueAnimator previousShow = overlayView.scaleAnimator;
                        if (previousShow != null) {
                            previousShow.cancel();
                            overlayView.scaleAnimator = null;
                        }
                        overlayView.captureIndicator.animate().cancel();
                        overlayView.captureIndicator.setVisibility(View.VISIBLE);
                        // Fades alpha from 1 to 0 over 180 ms. At the end it runs kind 1 with the
                        // same token.
                        ValueAnimator fadeAnimator = ValueAnimator.ofFloat(new float[]{1.0f, 0.0f});
                        overlayView.scaleAnimator = fadeAnimator;
                        fadeAnimator.setDuration(180);
                        overlayView.scaleAnimator.setInterpolator(CameraOverlayView.DECELERATE_INTERPOLATOR);
                        overlayView.scaleAnimator.addUpdateListener(new AlphaUpdateListener(overlayView, overlayView.animationDuration));
                        overlayView.scaleAnimator.addListener(new AnimationEndListener3(overlayView, overlayView.animationDuration, new ShowHideRunnable(mainActivity, num, 1)));
                        overlayView.scaleAnimator.start();
                        return;
                    }
                    return;
                }
                return;
            default:
                if (mainActivity.indicatorEnabled && mainActivity.overlay != null) {
                    FlagState hideState = mainActivity.indicatorState;
                    int hideToken = num.intValue();
                    // Requires hiding, so this step runs only after a kind 0 fade has begun for
                    // the same token.
                    if (hideState.active && hideState.hiding && hideToken == hideState.token) {
                        hideState.active = false;
                        hideState.shown = false;
                        hideState.hiding = false;
                        CameraOverlayView hideOverlay = mainActivity.overlay;
                        hideOverlay.animationDuration++;
                        ValueAnimator previousHide = hideOverlay.scaleAnimator;
                        if (previousHide != null) {
                            previousHide.cancel();
                            hideOverlay.scaleAnimator = null;
                        }
                        hideOverlay.captureIndicator.animate().cancel();
                        // Alpha is restored to 1 while the indicator is invisible, so the next
                        // show starts opaque. Blur is cleared too.
                        hideOverlay.captureIndicator.setVisibility(View.INVISIBLE);
                        hideOverlay.captureIndicator.setAlpha(1.0f);
                        hideOverlay.applyBlur(0.0f);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
