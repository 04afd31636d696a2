/*
 * Runs one deferred UI step, chosen by kind, on the target object, casting it to the type that
 * step expects. Most steps finish an activity, dismiss or enable something, or call a
 * package-private or private method of an androidx or Material widget by name through
 * LibraryMembers. The auto-scroll step reposts the same instance with postOnAnimation, so it runs
 * once per animation frame until the helper stops animating. The bottom sheet step reschedules
 * itself through its HideController while the drag helper is still settling.
 */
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
import androidx.core.widget.AutoScrollHelper;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.alipay.sdk.app.H5PayActivity;
import com.alipay.sdk.app.PayResultActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import app.camera.filter.ImageFilterHandler;
import app.compat.LibraryMembers;
import app.sheet.HideController;
import app.util.Checks;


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
                // Clicks the layout's end icon, then jumps its drawables to their current state so
                // the state change skips its transition animation.
                View endIconButton = ((TextInputLayout) obj2).findViewById(com.google.android.material.R.id.text_input_end_icon);
                endIconButton.performClick();
                endIconButton.jumpDrawablesToCurrentState();
                return;
            }
            case 1: {
                // AutoScrollHelper keeps its state and its ClampedScroller package-private; they are
                // read by their names in androidx.core.
                Class<?> helper = AutoScrollHelper.class;
                AutoScrollHelper autoScroller = (AutoScrollHelper) obj2;
                // Nothing happens unless the helper is animating; each stop path clears
                // mAnimating, which ends the reposting.
                if ((Boolean) LibraryMembers.get(autoScroller, helper, "mAnimating")) {
                    boolean needsReset = (Boolean) LibraryMembers.get(autoScroller, helper, "mNeedsReset");
                    Object scroller = LibraryMembers.get(autoScroller, helper, "mScroller");
                    Class<?> clamped = scroller.getClass();
                    // On the first frame after a reset the scroller's clock restarts: start and
                    // delta time become now, stop time becomes -1 so the stop check below passes,
                    // and the stop value becomes 0.5.
                    if (needsReset) {
                        LibraryMembers.set(autoScroller, helper, "mNeedsReset", false);
                        long jCurrentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                        LibraryMembers.set(scroller, clamped, "mStartTime", jCurrentAnimationTimeMillis);
                        LibraryMembers.set(scroller, clamped, "mStopTime", -1L);
                        LibraryMembers.set(scroller, clamped, "mDeltaTime", jCurrentAnimationTimeMillis);
                        LibraryMembers.set(scroller, clamped, "mStopValue", 0.5f);
                    }
                    long stopTime = (Long) LibraryMembers.get(scroller, clamped, "mStopTime");
                    // Animation continues while no stop time is set or the ramp-down after it has
                    // not yet run out; a stop time of 1000 with a ramp-down of 500 keeps it going
                    // until 1500.
                    if (stopTime <= 0 || AnimationUtils.currentAnimationTimeMillis() <= stopTime + (Integer) LibraryMembers.get(scroller, clamped, "mEffectiveRampDown")) {
                        if ((Boolean) LibraryMembers.call(autoScroller, helper, "shouldAnimate", new Class<?>[0])) {
                            boolean needsCancel = (Boolean) LibraryMembers.get(autoScroller, helper, "mNeedsCancel");
                            View view = (View) LibraryMembers.get(autoScroller, helper, "mTarget");
                            if (needsCancel) {
                                LibraryMembers.set(autoScroller, helper, "mNeedsCancel", false);
                                long jUptimeMillis = SystemClock.uptimeMillis();
                                // Cancel any touch the target is still tracking.
                                MotionEvent motionEventObtain = MotionEvent.obtain(jUptimeMillis, jUptimeMillis, 3, 0.0f, 0.0f, 0);
                                view.onTouchEvent(motionEventObtain);
                                motionEventObtain.recycle();
                            }
                            long lastTime = (Long) LibraryMembers.get(scroller, clamped, "mDeltaTime");
                            if (lastTime == 0) {
                                // A zero delta time means the scroller was never started, so no
                                // elapsed time can be measured.
                                throw new RuntimeException("Cannot compute scroll delta before calling start()");
                            }
                            long jCurrentAnimationTimeMillis2 = AnimationUtils.currentAnimationTimeMillis();
                            float value = (Float) LibraryMembers.call(scroller, clamped, "getValueAt", new Class<?>[] {long.class}, jCurrentAnimationTimeMillis2);
                            long elapsed = jCurrentAnimationTimeMillis2 - lastTime;
                            LibraryMembers.set(scroller, clamped, "mDeltaTime", jCurrentAnimationTimeMillis2);
                            // The factor 4v - 4v² is 0 at v = 0 and v = 1 and peaks at 1 when v =
                            // 0.5; with 16 ms elapsed, v = 0.5 and a target velocity of 0.5 the
                            // target scrolls by 8, the int cast truncating any fraction.
                            int delta = (int) (elapsed * (value * 4.0f + -4.0f * value * value) * (Float) LibraryMembers.get(scroller, clamped, "mTargetVelocityY"));
                            autoScroller.scrollTargetBy(0, delta);
                            // Reposts this same task for the next animation frame.
                            view.postOnAnimation(this);
                            return;
                        }
                        LibraryMembers.set(autoScroller, helper, "mAnimating", false);
                        return;
                    }
                    LibraryMembers.set(autoScroller, helper, "mAnimating", false);
                    return;
                }
                return;
            }
            case 2:
                // setDragState is package-private in ViewDragHelper.
                LibraryMembers.call(obj2, ViewDragHelper.class, "setDragState", new Class<?>[] {int.class}, 0);
                return;
            case 3: {
                // RecyclerView's FastScroller is package-private, and so are its state and animator.
                Class<?> fastScroller = LibraryMembers.type("androidx.recyclerview.widget.FastScroller");
                int state = (Integer) LibraryMembers.get(obj2, fastScroller, "mAnimationState");
                ValueAnimator valueAnimator = (ValueAnimator) LibraryMembers.get(obj2, fastScroller, "mShowHideAnimator");
                // Only state 1, whose running animator is cancelled first, or state 2 moves on;
                // any other state returns with nothing changed.
                if (state != 1) {
                    if (state != 2) {
                        return;
                    }
                } else {
                    valueAnimator.cancel();
                }
                LibraryMembers.set(obj2, fastScroller, "mAnimationState", 3);
                // After the state is set to 3, animates from the current value down to 0 over 500
                // ms.
                valueAnimator.setFloatValues(((Float) valueAnimator.getAnimatedValue()).floatValue(), 0.0f);
                valueAnimator.setDuration(500);
                valueAnimator.start();
                return;
            }
            case 4:
                // checkForGaps is package-private in StaggeredGridLayoutManager.
                LibraryMembers.call(obj2, StaggeredGridLayoutManager.class, "checkForGaps", new Class<?>[0]);
                return;
            case 5:
                ((H5PayActivity) obj2).finish();
                return;
            case 6:
                ((androidx.fragment.app.DismissListenerHolder) obj2).dismissListener.onDismiss(null);
                return;
            case 7:
                // This kind always throws IllegalStateException instead of doing work.
                throw new IllegalStateException("FragmentManager has not been attached to a host.");
            case 8: {
                // AppCompat's DropDownListView and its hover runnable are package-private.
                Class<?> listView = LibraryMembers.type("androidx.appcompat.widget.DropDownListView");
                // The hover runnable is cleared before the drawable state is refreshed.
                LibraryMembers.set(obj2, listView, "mResolveHoverRunnable", null);
                LibraryMembers.call(obj2, listView, "drawableStateChanged", new Class<?>[0]);
                return;
            }
            case 9: {
                // The soft keyboard is requested only while a show request is pending, and the
                // flag is cleared afterwards so a later run does nothing.
                SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) obj2;
                // The pending-request flag is private to SearchAutoComplete.
                if ((Boolean) LibraryMembers.get(searchAutoComplete, SearchView.SearchAutoComplete.class, "mHasPendingShowSoftInputRequest")) {
                    ((InputMethodManager) searchAutoComplete.getContext().getSystemService("input_method")).showSoftInput(searchAutoComplete, 0);
                    LibraryMembers.set(searchAutoComplete, SearchView.SearchAutoComplete.class, "mHasPendingShowSoftInputRequest", false);
                    return;
                }
                return;
            }
            case 10: {
                ((Toolbar) obj2).dismissPopupMenus();
                return;
            }
            case 11:
                ((PayResultActivity) obj2).finish();
                return;
            case 12:
                ((com.alipay.sdk.m.c0.c) obj2).a.finish();
                return;
            // Re-enables the target view.
            case 13:
                ((View) obj2).setEnabled(true);
                return;
            case 14: {
                HideController settleTracker = (HideController) obj2;
                // pending is cleared before the drag helper is polled.
                settleTracker.pending = false;
                BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) settleTracker.owner;
                // The drag helper and setStateInternal are package-private in BottomSheetBehavior.
                ViewDragHelper dragHelper = (ViewDragHelper) LibraryMembers.get(bottomSheetBehavior, BottomSheetBehavior.class, "viewDragHelper");
                // While the drag helper is still settling, the step is scheduled again with the
                // same index; once it stops, a sheet still in state 2, BottomSheetBehavior's
                // settling state, is set to the index as its final state.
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
            // Every kind not listed above trims the log files of an ImageFilterHandler target; any
            // Exception is reported through Checks.reportError instead of propagating.
            default:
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
