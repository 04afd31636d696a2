// AndroidX's AccessibilityDelegateCompat under the name that the app's accessibility delegates
// (app.input.ScrollViewAccessibilityDelegate, app.input.TextInputAccessibilityDelegate) extend: a thin class
// handing on to the served androidx.core. frameworkDelegate is the plain View.AccessibilityDelegate that
// AccessibilityDelegateCompat falls back to; the node info reaches the subclass wrapped as a NodeInfoWrapper.
package app.compat;

import android.view.View;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import app.accessibility.NodeInfoWrapper;

public abstract class AccessibilityDelegateBase extends AccessibilityDelegateCompat {

    public final View.AccessibilityDelegate frameworkDelegate;

    public AccessibilityDelegateBase() {
        this(new View.AccessibilityDelegate());
    }

    private AccessibilityDelegateBase(View.AccessibilityDelegate frameworkDelegate) {
        super(frameworkDelegate);
        this.frameworkDelegate = frameworkDelegate;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        onInitializeAccessibilityNodeInfo(host, new NodeInfoWrapper(info));
    }

    public void onInitializeAccessibilityNodeInfo(View host, NodeInfoWrapper nodeInfo) {
        frameworkDelegate.onInitializeAccessibilityNodeInfo(host, nodeInfo.info);
    }
}
