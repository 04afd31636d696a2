/*
 * Reacts to scroll changes in one of three ways, chosen by the mode given at construction. Mode 0
 * refreshes a FeedbackActivity's visible items. Mode 1 waits until a ProBenefitsDialog's pager
 * stops scrolling before running its idle task. Any other mode stores the horizontal scroll offset
 * in a ChoiceState.
 */
package app.camera;

import android.view.View;

import com.mm.camera.FeedbackActivity;

import app.editor.ChoiceState;

public final class ScrollChangeHandler implements View.OnScrollChangeListener {
    public final int mode;
    public final Object target;

    public ScrollChangeHandler(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        switch (mode) {
            case 0:
                FeedbackActivity fa = (FeedbackActivity) target;
                int state = FeedbackActivity.NONE_CODE;
                fa.refreshVisibleItems();
                break;
            case 1:
                ProBenefitsDialog dialog = (ProBenefitsDialog) target;
                View pager = dialog.pagerScroll;
                Runnable task = dialog.scrollIdleTask;
                // Every scroll cancels the pending idle task and reposts it, so it runs only once
                // 80 ms pass with no further scrolling.
                pager.removeCallbacks(task);
                pager.postDelayed(task, 80L);
                break;
            default:
                final ChoiceState state2 = (ChoiceState) target;
                // The raw horizontal scroll offset in pixels is stored as the selected index,
                // without any conversion.
                state2.selectedIndex = scrollX;
                break;
        }
    }
}
