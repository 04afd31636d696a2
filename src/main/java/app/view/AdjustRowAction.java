/*
 * Static helpers that change which accessibility actions a view offers and tell accessibility
 * services when its content changed, going through ViewCompat and the system AccessibilityManager.
 */
package app.view;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import app.accessibility.PageAction;
import app.pager.FlushCallback;

/** The accessibility-action helpers WorkflowHolder.updateAccessibilityActions uses; they hand on to ViewCompat. */
public final class AdjustRowAction {
    private AdjustRowAction() {
    }

    public static void removeAction(View view, int actionId) {
        ViewCompat.removeAccessibilityAction(view, actionId);
    }

    /** Tells accessibility services that the view's state changed (changeTypes as AccessibilityEvent's). */
    public static void resetActionState(View view, int changeTypes) {
        // The event is sent only while a manager exists, accessibility is on and the view is
        // attached to a window; in any other case the call does nothing.
        AccessibilityManager manager = (AccessibilityManager) view.getContext().getSystemService(android.content.Context.ACCESSIBILITY_SERVICE);
        if (manager == null || !manager.isEnabled() || !view.isAttachedToWindow()) {
            return;
        }
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setContentChangeTypes(changeTypes);
        view.sendAccessibilityEventUnchecked(event);
    }

    public static void addAction(View view, PageAction action, FlushCallback command) {
        // The action is registered under the page action's id with no label, replacing any action
        // the view already has with that id; command runs when a service performs it.
        ViewCompat.replaceAccessibilityAction(view, new AccessibilityNodeInfoCompat.AccessibilityActionCompat(action.id, null), null, command);
    }
}
