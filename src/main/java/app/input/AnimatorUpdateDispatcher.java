/*
 * Routes ValueAnimator frames to one of thirteen targets. The kind value picks the branch and the
 * type that target is cast to. Each branch reads the animated value, stores it on its target, and
 * then triggers a redraw, a layout pass or a callback. Any kind other than 0–11 is treated as a
 * PhotoEditorView. Casting getAnimatedValue() to float or int unboxes it, so each animator must
 * produce Float values, or Integer values for kind 9; otherwise the frame throws
 * ClassCastException.
 */
package app.input;

import android.animation.ValueAnimator;
import android.widget.TextView;

import com.mm.camera.ImageDetailActivity;
import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.FilterSheetLayout;

import app.camera.CameraHudView;
import app.camera.FloatValueListener;
import app.camera.LoadingDotsView;
import app.camera.MediaExporter;
import app.camera.OnboardingView;
import app.camera.PagerView;
import app.camera.SceneTagSheetView;
import app.editor.BottomMenu;
import app.editor.PhotoEditorView;

public final class AnimatorUpdateDispatcher implements android.animation.ValueAnimator.AnimatorUpdateListener {

    public final int kind;
    public final Object target;

    public AnimatorUpdateDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        Object t = target;

        switch (kind) {
            case 0:
                AutoCompleteEndIconDelegate autoCompleteEndIconDelegate = (AutoCompleteEndIconDelegate) t;
                autoCompleteEndIconDelegate.getClass();
                float alpha = (float) animation.getAnimatedValue();
                autoCompleteEndIconDelegate.iconView.setAlpha(alpha);
                return;
            case 1:
                SceneTagSheetView sceneTagSheetView = (SceneTagSheetView) t;
                sceneTagSheetView.getClass();
                float y = (float) animation.getAnimatedValue();
                sceneTagSheetView.setTranslationY(y);
                MediaExporter mediaExporter = sceneTagSheetView.callback;
                // Dim follows the sheet offset as a fraction of its height: y=200 on an 800-pixel
                // sheet gives 0.25. A zero height is skipped so that no Infinity or NaN is passed
                // on.
                if (mediaExporter != null) {
                    int height = sceneTagSheetView.getHeight();
                    if (height > 0) {
                        mediaExporter.setWindowDim(y / height);
                        return;
                    }
                    return;
                }
                return;
            case 2:
                PagerView pagerView = (PagerView) t;
                pagerView.offset = (float) animation.getAnimatedValue();
                pagerView.invalidate();
                return;
            case 3:
                ImageDetailActivity imageDetailActivity = (ImageDetailActivity) t;
                imageDetailActivity.getClass();
                imageDetailActivity.fadeProgress = (float) animation.getAnimatedValue();
                imageDetailActivity.updateOverlayAlpha();
                return;
            case 4:
                LoadingDotsView loadingDotsView = (LoadingDotsView) t;
                loadingDotsView.getClass();
                loadingDotsView.phase = (float) animation.getAnimatedValue();
                // postInvalidateOnAnimation defers the redraw to the next display frame rather
                // than invalidating at once.
                loadingDotsView.postInvalidateOnAnimation();
                return;
            case 5:
                // Ease-out cubic count-up to 50
                float remaining = 1.0f - (float) animation.getAnimatedValue();
                float cubed = (float) Math.pow(remaining, 3.0);
                // With an animated value of 0.5, remaining is 0.5, cubed is 0.125 and count is
                // round(43.75) = 44, shown as "44+"; a value of 1 gives "50+".
                int count = Math.round(50.0f * (1.0f - cubed));
                String s = count + "+";
                ((TextView) t).setText(s);
                return;
            case 6:
                OnboardingView onboardingView = (OnboardingView) t;
                onboardingView.getClass();
                onboardingView.progress = (float) animation.getAnimatedValue();
                onboardingView.postInvalidateOnAnimation();
                return;
            case 7:
                float v = (float) animation.getAnimatedValue();
                FloatValueListener floatValueListener = (FloatValueListener) t;
                // Kind 7 forwards the raw value and leaves its meaning to the listener.
                floatValueListener.onValueChanged(v);
                return;
            case 8:
                CameraHudView cameraHudView = (CameraHudView) t;
                cameraHudView.getClass();
                cameraHudView.progress = (float) animation.getAnimatedValue();
                cameraHudView.invalidate();
                return;
            case 9:
                // Kind 9 needs an Integer-valued animator; the value becomes the horizontal scroll
                // position, with y held at 0.
                int xVal = (int) animation.getAnimatedValue();
                ((BottomMenu) t).scrollView.scrollTo(xVal, 0);
                return;
            case 10:
                FilterSheetLayout filterSheetLayout = (FilterSheetLayout) t;
                filterSheetLayout.getClass();
                float height = (float) animation.getAnimatedValue();
                filterSheetLayout.setSheetHeight(height);
                return;
            case 11:
                CollageEditorView collageEditorView = (CollageEditorView) t;
                collageEditorView.getClass();
                collageEditorView.cornerRadius = (float) animation.getAnimatedValue();
                // Control visibility is updated from the new radius before invalidate, so the
                // redraw uses both.
                collageEditorView.updateControlVisibility();
                collageEditorView.invalidate();
                return;
            default:
                // Every kind not matched above lands here, so the target must be a
                // PhotoEditorView. Both requestLayout and invalidate are issued after the chrome
                // state is applied.
                PhotoEditorView photoEditorView = (PhotoEditorView) t;
                photoEditorView.getClass();
                photoEditorView.chromeProgress = (float) animation.getAnimatedValue();
                photoEditorView.applyChromeState();
                photoEditorView.requestLayout();
                photoEditorView.invalidate();
                return;
        }
    }
}
