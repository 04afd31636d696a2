/*
 * Kind 0 starts the hide only while the state is active, shown, not yet hiding, and the token
 * matches. It sets the hiding flag, bumps the overlay's transitionGeneration, and replaces any
 * running shield animator with a 180 ms alpha fade from 1 to 0. It then chains a kind 1 runnable
 * with the same token through AnimationEndListener3. Kind 1 clears all three flags, bumps the
 * generation again, cancels animations, and leaves the indicator invisible at alpha 1 with no
 * blur.
 */
package app.camera;

import android.animation.ValueAnimator;
import android.view.View;

import com.mm.camera.MainActivity;

/**
 * Hides the capture indicator in two steps. Kind 0 starts a fade-out, and any other kind completes
 * the hide. The argument is a token, and the runnable acts only while it equals
 * indicatorState.count, so a post left over from an earlier show does nothing. indicatorState:
 * flagOne = active, flagTwo = shown, flagThree = hiding, count = token.
 */
public final class ShowHideRunnable implements Runnable {
    public final int kind;

    public final MainActivity activity;

    /**
     * Unboxed with intValue, so a null token throws NullPointerException once the enable check
     * passes.
     */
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
                    // A repeated kind 0 with the same token does nothing once hiding has started,
                    // because flagThree is already set. A stale token, e.g. 4 while count is 5,
                    // also does nothing.
                    if (showState.flagOne && showState.flagTwo && !showState.flagThree && showToken == showState.count) {
                        showState.flagThree = true;
                        CameraOverlayView overlayView = mainActivity.overlay;
                        // Both listeners below receive this new generation value.
                        overlayView.transitionGeneration++;
                        ValueAnimator previousShow = overlayView.shieldAnimator;
                        if (previousShow != null) {
                            previousShow.cancel();
                            overlayView.shieldAnimator = null;
                        }
                        // Cancels any view-property animation and forces the indicator visible, so
                        // the fade starts from a shown state.
                        overlayView.captureIndicator.animate().cancel();
                        overlayView.captureIndicator.setVisibility(View.VISIBLE);
                        ValueAnimator fadeAnimator = ValueAnimator.ofFloat(new float[]{1.0f, 0.0f});
                        overlayView.shieldAnimator = fadeAnimator;
                        fadeAnimator.setDuration(180);
                        overlayView.shieldAnimator.setInterpolator(CameraOverlayView.DECELERATE_INTERPOLATOR);
                        overlayView.shieldAnimator.addUpdateListener(new AlphaUpdateListener(overlayView, overlayView.transitionGeneration));
                        overlayView.shieldAnimator.addListener(new AnimationEndListener3(overlayView, overlayView.transitionGeneration, new ShowHideRunnable(mainActivity, num, 1)));
                        overlayView.shieldAnimator.start();
                        return;
                    }
                    return;
                }
                return;
            default:
                if (mainActivity.indicatorEnabled && mainActivity.overlay != null) {
                    FlagState hideState = mainActivity.indicatorState;
                    int hideToken = num.intValue();
                    // Unlike kind 0, this does not check flagTwo; it requires that a hide is in
                    // progress.
                    if (hideState.flagOne && hideState.flagThree && hideToken == hideState.count) {
                        hideState.flagOne = false;
                        hideState.flagTwo = false;
                        hideState.flagThree = false;
                        CameraOverlayView hideOverlay = mainActivity.overlay;
                        // Bumped again, so the listeners created for the fade hold an older
                        // generation value than the overlay after this step.
                        hideOverlay.transitionGeneration++;
                        ValueAnimator previousHide = hideOverlay.shieldAnimator;
                        if (previousHide != null) {
                            previousHide.cancel();
                            hideOverlay.shieldAnimator = null;
                        }
                        hideOverlay.captureIndicator.animate().cancel();
                        // The indicator is left invisible with alpha reset to 1 and blur set to 0,
                        // so it is opaque the next time it is made visible.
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
