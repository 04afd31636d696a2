/*
 * Supplies accessibility behaviour picked by kind. Kind 0 hides a node from users. Kind 1 gives a
 * NestedScrollView the events, node info and page-scroll actions of a ScrollView, and any other
 * kind strips collection info from node info. The scroll range and the smooth scroll come from
 * NestedScrollView's package-private methods through the two helpers at the end, so the actions
 * offered in the node info and the page scrolls in performAccessibilityAction measure against the
 * same range.
 */
package app.input;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ScrollView;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat;
import androidx.core.widget.NestedScrollView;

import app.accessibility.NodeInfoWrapper;
import app.compat.AccessibilityDelegateBase;
import app.compat.LibraryMembers;

public final class ScrollViewAccessibilityDelegate extends AccessibilityDelegateBase {
    public final int kind;

    public ScrollViewAccessibilityDelegate(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onInitializeAccessibilityEvent(View view, AccessibilityEvent accessibilityEvent) {
        switch (this.kind) {
            case 1:
                super.onInitializeAccessibilityEvent(view, accessibilityEvent);
                NestedScrollView nestedScrollView = (NestedScrollView) view;
                accessibilityEvent.setClassName(ScrollView.class.getName());
                // The event counts as scrollable only when the range is positive, meaning the
                // content is taller than the viewport.
                accessibilityEvent.setScrollable(scrollRange(nestedScrollView) > 0);
                accessibilityEvent.setScrollX(nestedScrollView.getScrollX());
                accessibilityEvent.setScrollY(nestedScrollView.getScrollY());
                accessibilityEvent.setMaxScrollX(nestedScrollView.getScrollX());
                accessibilityEvent.setMaxScrollY(scrollRange(nestedScrollView));
                return;
            default:
                super.onInitializeAccessibilityEvent(view, accessibilityEvent);
                return;
        }
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, NodeInfoWrapper nodeInfo) {
        switch (this.kind) {
            case 0:
                this.frameworkDelegate.onInitializeAccessibilityNodeInfo(view, nodeInfo.info);
                // Kind 0 keeps the framework's node info but marks it invisible to the user.
                nodeInfo.info.setVisibleToUser(false);
                return;
            case 1:
                this.frameworkDelegate.onInitializeAccessibilityNodeInfo(view, nodeInfo.info);
                NestedScrollView nestedScrollView = (NestedScrollView) view;
                nodeInfo.setClassName(ScrollView.class.getName());
                if (nestedScrollView.isEnabled()) {
                    int scrollRange = scrollRange(nestedScrollView);
                    // Scroll actions are offered only for an enabled view with a positive range:
                    // backward and up once scrolled past the top, forward and down while short of
                    // the range; with range 800 at scrollY 0 only forward and down are offered.
                    if (scrollRange > 0) {
                        nodeInfo.info.setScrollable(true);
                        if (nestedScrollView.getScrollY() > 0) {
                            nodeInfo.addAction(AccessibilityActionCompat.ACTION_SCROLL_BACKWARD);
                            nodeInfo.addAction(AccessibilityActionCompat.ACTION_SCROLL_UP);
                        }
                        if (nestedScrollView.getScrollY() < scrollRange) {
                            nodeInfo.addAction(AccessibilityActionCompat.ACTION_SCROLL_FORWARD);
                            nodeInfo.addAction(AccessibilityActionCompat.ACTION_SCROLL_DOWN);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                this.frameworkDelegate.onInitializeAccessibilityNodeInfo(view, nodeInfo.info);
                // Any other kind keeps the framework info but clears its collection info.
                nodeInfo.info.setCollectionInfo(null);
                return;
        }
    }

    @Override
    public final boolean performAccessibilityAction(View view, int action, Bundle bundle) {
        switch (this.kind) {
            case 1: {
                // The base delegate gets the action first; page scrolling is tried only when it
                // did not handle it.
                boolean handled = super.performAccessibilityAction(view, action, bundle);
                boolean result = true;
                if (!handled) {
                    NestedScrollView nestedScrollView = (NestedScrollView) view;
                    scroll: {
                        if (nestedScrollView.isEnabled()) {
                            int height = nestedScrollView.getHeight();
                            Rect rect = new Rect();
                            // The visible rect height replaces the view height only when the view
                            // is untransformed and at least partly on screen, so a clipped view
                            // pages by what is visible.
                            if (nestedScrollView.getMatrix().isIdentity() && nestedScrollView.getGlobalVisibleRect(rect)) {
                                height = rect.height();
                            }
                            // 4096 scrolls forward, 8192 scrolls backward.
                            if (action != 4096) {
                                if (action == 8192 || action == android.R.id.accessibilityActionScrollUp) {
                                    // One page is the height less top and bottom padding; with
                                    // height 1000 and padding 50 on each side it is 900, so from
                                    // scrollY 200 backward goes to max(200 - 900, 0) = 0.
                                    int viewportHeight = (height - nestedScrollView.getPaddingBottom()) - nestedScrollView.getPaddingTop();
                                    int targetY = Math.max(nestedScrollView.getScrollY() - viewportHeight, 0);
                                    if (targetY != nestedScrollView.getScrollY()) {
                                        scrollBy(nestedScrollView, 0 - nestedScrollView.getScrollX(), targetY - nestedScrollView.getScrollY());
                                        return result;
                                    }
                                    break scroll;
                                }
                                if (action != android.R.id.accessibilityActionScrollDown) {
                                    break scroll;
                                }
                            }
                            int viewportHeight = (height - nestedScrollView.getPaddingBottom()) - nestedScrollView.getPaddingTop();
                            // Forward stops at the scroll range; from scrollY 200 with a 900 page
                            // the target is 1100 when the range is 2000 and 600 when the range is
                            // 600.
                            int targetY = Math.min(nestedScrollView.getScrollY() + viewportHeight, scrollRange(nestedScrollView));
                            // Returns true only when the target differs from the current position;
                            // at either end the action is reported as unhandled.
                            if (targetY != nestedScrollView.getScrollY()) {
                                scrollBy(nestedScrollView, 0 - nestedScrollView.getScrollX(), targetY - nestedScrollView.getScrollY());
                                return result;
                            }
                        }
                    }
                    result = false;
                }
                return result;
            }
            default:
                return super.performAccessibilityAction(view, action, bundle);
        }
    }

    /** NestedScrollView keeps its scroll range package-private. */
    private static int scrollRange(NestedScrollView nestedScrollView) {
        return (Integer) LibraryMembers.call(nestedScrollView, NestedScrollView.class, "getScrollRange", new Class<?>[0]);
    }

    /**
     * Smooth-scrolls by the given offsets with nested scrolling, through NestedScrollView's
     * package-private smoothScrollTo.
     */
    private static void scrollBy(NestedScrollView nestedScrollView, int dx, int dy) {
        // Both callers pass minus scrollX as dx, so the horizontal target is 0 and only the
        // vertical offset moves.
        LibraryMembers.call(nestedScrollView, NestedScrollView.class, "smoothScrollTo", new Class<?>[] {int.class, int.class, boolean.class},
                nestedScrollView.getScrollX() + dx, nestedScrollView.getScrollY() + dy, true);
    }
}
