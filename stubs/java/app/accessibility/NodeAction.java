// AndroidX's AccessibilityNodeInfoCompat.AccessibilityActionCompat under the name that the app's accessibility
// delegates add: the scroll actions, each handing on to the served androidx.core's own.
package app.accessibility;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat;

public final class NodeAction {

    public static final NodeAction SCROLL_FORWARD = new NodeAction(AccessibilityActionCompat.ACTION_SCROLL_FORWARD);
    public static final NodeAction SCROLL_BACKWARD = new NodeAction(AccessibilityActionCompat.ACTION_SCROLL_BACKWARD);
    public static final NodeAction SCROLL_UP = new NodeAction(AccessibilityActionCompat.ACTION_SCROLL_UP);
    public static final NodeAction SCROLL_DOWN = new NodeAction(AccessibilityActionCompat.ACTION_SCROLL_DOWN);

    public final AccessibilityActionCompat action;

    private NodeAction(AccessibilityActionCompat action) {
        this.action = action;
    }
}
