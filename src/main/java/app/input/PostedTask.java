package app.input;

import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.ActionMenuView;
import androidx.customview.widget.ViewDragHelper;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.alipay.sdk.app.H5PayActivity;
import com.alipay.sdk.app.PayResultActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import app.autoscroll.AutoScroller;
import app.autoscroll.ScrollAnimator;
import app.camera.filter.ImageFilterHandler;
import app.compat.LibraryMembers;
import app.drag.DragHelper;
import app.host.HostedScreen;
import app.recycler.ScrollbarAnimator;
import app.sheet.HideController;
import app.util.Checks;
import app.widget.TouchFeedbackView;

import java.lang.reflect.Field;

/**
 * Kind picks the action, and target must be the type that kind casts to, or run throws
 * ClassCastException.
 */
public final class PostedTask implements Runnable {
    public final int kind;
    public final Object target;

    public PostedTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        Object obj2 = this.target;
        switch (this.kind) {
            case 0: {
                View endIconButton = ((TextInputLayout) obj2).findViewById(com.google.android.material.R.id.text_input_end_icon);
                endIconButton.performClick();
                // Jumps the icon's drawables straight to their current state, without the
                // state-change animation.
                endIconButton.jumpDrawablesToCurrentState();
                return;
            }
            case 1: {
                AutoScroller autoScroller = (AutoScroller) obj2;
                // Auto-scroll frame loop. It reposts itself every animation frame until a
                // ramp-down ends or scrolling should stop.
                if (autoScroller.animating) {
                    boolean needsReset = autoScroller.needsReset;
                    ScrollAnimator scroller = autoScroller.scroller;
                    // The first frame after a reset restarts the timing. stopTime -1 means no stop
                    // has been requested.
                    if (needsReset) {
                        autoScroller.needsReset = false;
                        long jCurrentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                        scroller.startTime = jCurrentAnimationTimeMillis;
                        scroller.stopTime = -1L;
                        scroller.lastTime = jCurrentAnimationTimeMillis;
                        scroller.stopValue = 0.5f;
                    }
                    // Keeps running until rampDownDuration has passed after stopTime.
                    if (scroller.stopTime <= 0 || AnimationUtils.currentAnimationTimeMillis() <= scroller.stopTime + scroller.rampDownDuration) {
                        if (autoScroller.shouldAnimate()) {
                            boolean needsCancel = autoScroller.needsCancel;
                            View view = autoScroller.targetView;
                            if (needsCancel) {
                                autoScroller.needsCancel = false;
                                long jUptimeMillis = SystemClock.uptimeMillis();
                                // Cancel any touch the target is still tracking.
                                MotionEvent motionEventObtain = MotionEvent.obtain(jUptimeMillis, jUptimeMillis, 3, 0.0f, 0.0f, 0);
                                view.onTouchEvent(motionEventObtain);
                                motionEventObtain.recycle();
                            }
                            // lastTime 0 means timing was never started, so no delta can be
                            // computed.
                            if (scroller.lastTime == 0) {
                                throw new RuntimeException("Cannot compute scroll delta before calling start()");
                            }
                            long jCurrentAnimationTimeMillis2 = AnimationUtils.currentAnimationTimeMillis();
                            float value = scroller.getValueAt(jCurrentAnimationTimeMillis2);
                            long elapsed = jCurrentAnimationTimeMillis2 - scroller.lastTime;
                            scroller.lastTime = jCurrentAnimationTimeMillis2;
                            // value*4 - 4*value² equals 4v(1-v), which is 0 at v=0 and v=1 and
                            // peaks at 1 when v=0.5. E.g. v=0.25, 16 ms and velocity 2 give
                            // 16*0.75*2 = 24 px, truncated toward zero.
                            int delta = (int) (elapsed * (value * 4.0f + -4.0f * value * value) * scroller.targetVelocity);
                            autoScroller.listView.scrollListBy(delta);
                            Field field = ViewSupport.cachedField;
                            // Reposting keeps the loop alive. Clearing animating is the only way
                            // it stops.
                            view.postOnAnimation(this);
                            return;
                        }
                        autoScroller.animating = false;
                        return;
                    }
                    autoScroller.animating = false;
                    return;
                }
                return;
            }
            case 2:
                ((DragHelper) obj2).setDragState(0);
                return;
            case 3: {
                ScrollbarAnimator scrollbarAnimator = (ScrollbarAnimator) obj2;
                int state = scrollbarAnimator.state;
                ValueAnimator valueAnimator = scrollbarAnimator.animator;
                // State 1 cancels the running animation first, state 2 fades directly, and any
                // other state is left alone.
                if (state != 1) {
                    if (state != 2) {
                        return;
                    }
                } else {
                    valueAnimator.cancel();
                }
                scrollbarAnimator.state = 3;
                // The fade starts from the current animated value, so the fade-out does not jump,
                // and ends at 0 after 500 ms.
                valueAnimator.setFloatValues(((Float) valueAnimator.getAnimatedValue()).floatValue(), 0.0f);
                valueAnimator.setDuration(500);
                valueAnimator.start();
                return;
            }
            case 4:
                ((StaggeredGridLayoutManager) obj2).D0();
                return;
            case 5:
                ((H5PayActivity) obj2).finish();
                return;
            case 6:
                ((androidx.fragment.app.c_2) obj2).v.onDismiss(null);
                return;
            case 7:
                // Kind 7 always throws.
                throw new IllegalStateException("FragmentManager has not been attached to a host.");
            case 8: {
                TouchFeedbackView touchFeedbackView = (TouchFeedbackView) obj2;
                // The pending press runnable is cleared before the drawable state is refreshed.
                touchFeedbackView.pressRunnable = null;
                touchFeedbackView.drawableStateChanged();
                return;
            }
            case 9: {
                SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) obj2;
                // The pending-request flag is private to SearchAutoComplete.
                if ((Boolean) LibraryMembers.get(searchAutoComplete, SearchView.SearchAutoComplete.class, "mHasPendingShowSoftInputRequest")) {
                    ((InputMethodManager) searchAutoComplete.getContext().getSystemService("input_method")).showSoftInput(searchAutoComplete, 0);
                    // The flag is cleared after the request, so later runs do nothing until it is
                    // set again.
                    LibraryMembers.set(searchAutoComplete, SearchView.SearchAutoComplete.class, "mHasPendingShowSoftInputRequest", false);
                    return;
                }
                return;
            }
            case 10: {
                // A toolbar without a menu view or controller makes this a no-op.
                ((Toolbar) obj2).dismissPopupMenus();
                return;
            }
            case 11:
                ((PayResultActivity) obj2).finish();
                return;
            case 12:
                ((HostedScreen) obj2).activity.finish();
                return;
            case 13:
                ((View) obj2).setEnabled(true);
                return;
            case 14: {
                HideController settleTracker = (HideController) obj2;
                // pending is cleared on every run, whichever branch follows.
                settleTracker.pending = false;
                BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) settleTracker.owner;
                // The drag helper and setStateInternal are package-private in BottomSheetBehavior.
                ViewDragHelper dragHelper = (ViewDragHelper) LibraryMembers.get(bottomSheetBehavior, BottomSheetBehavior.class, "viewDragHelper");
                // While the drag helper is still settling, settling continues toward the target.
                // Otherwise the target state is applied only under the behavior's further check.
                if (dragHelper != null && dragHelper.continueSettling(true)) {
                    settleTracker.scheduleSettle(settleTracker.index);
                    return;
                } else {
                    if (bottomSheetBehavior.getState() == 2) {
                        LibraryMembers.call(bottomSheetBehavior, BottomSheetBehavior.class, "setStateInternal", new Class<?>[] {int.class}, settleTracker.index);
                        return;
                    }
                    return;
                }
            }
            default:
                // Errors from trimming are reported here rather than thrown out of the posted
                // runnable.
                try {
                    ImageFilterHandler.trimLogFiles((ImageFilterHandler) obj2);
                    return;
                } catch (Exception e4) {
                    Checks.reportError(e4);
                    return;
                }
        }
    }
}
