/*
 * Base class for behaviours attached to children of a coordinator-style layout. Every boolean hook
 * returns false and every void hook does nothing, so a subclass overrides only what it needs. Two
 * defaults differ: nested scrolling marks the remaining scroll as consumed, and saving state
 * returns the shared empty state.
 */
package app.coordinator;

import android.graphics.Rect;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public abstract class LayoutBehavior
{
    public boolean acceptsView(final View view) {
        return false;
    }

    public void dependencyRemoved(final View view) {
    }

    public void onAttachedToLayoutParams(final LayoutParams layoutParams) {
    }

    public boolean acceptsDependency(final CoordinatorLayout coordinatorLayout, final View view, final View view2) {
        return false;
    }

    public void onDetachedFromLayoutParams() {
    }

    public boolean handleTouchEvent(final CoordinatorLayout coordinatorLayout, final View view, final MotionEvent motionEvent) {
        return false;
    }

    public boolean layoutChild(final CoordinatorLayout coordinatorLayout, final View view, final int n) {
        return false;
    }

    public boolean onMeasureChild(final CoordinatorLayout coordinatorLayout, final View view, final int n, final int n2, final int n3) {
        return false;
    }

    public boolean ignoresView(final View view) {
        return false;
    }

    public void nestedPreScroll(final CoordinatorLayout coordinatorLayout, final View view, final View view2, final int n, final int n2, final int[] consumed, final int n3) {
    }

    // By default all of the remaining scroll is reported as consumed.
    public void nestedScroll(final CoordinatorLayout coordinatorLayout, final View view, final int n, final int n2, final int n3, final int[] consumed) {
        // consumed[0] and consumed[1] receive the unconsumed x and y deltas n2 and n3, so the
        // array needs at least two slots.
        consumed[0] += n2;
        consumed[1] += n3;
    }

    public boolean dodgeRect(final CoordinatorLayout coordinatorLayout, final View view, final Rect rect) {
        return false;
    }

    public void restoreState(final View view, final Parcelable parcelable) {
    }

    public Parcelable saveState(final View view) {
        // The shared empty marker is returned instead of null when a behavior keeps no state.
        return View.BaseSavedState.EMPTY_STATE;
    }

    public boolean acceptsScrollAxes(final View view, final int n, final int n2) {
        return false;
    }

    public void stopNestedScroll(final View view, final View view2, final int n) {
    }

    public boolean handleInterceptTouch(final View view, final MotionEvent motionEvent) {
        return false;
    }
}
