// AndroidX's AccessibilityNodeInfoCompat under the name that the app's accessibility delegates fill: a thin class
// handing on to the served androidx.core. info is the framework node that it wraps.
package app.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat;

import java.lang.reflect.Method;

public final class NodeInfoWrapper {

    public final AccessibilityNodeInfoCompat compat;
    public final AccessibilityNodeInfo info;

    public NodeInfoWrapper(AccessibilityNodeInfoCompat compat) {
        this.compat = compat;
        this.info = compat.unwrap();
    }

    public void setClassName(CharSequence className) {
        compat.setClassName(className);
    }

    public void addAction(AccessibilityActionCompat action) {
        compat.addAction(action);
    }

    public void setText(CharSequence text) {
        compat.setText(text);
    }

    public void setHintText(CharSequence hintText) {
        compat.setHintText(hintText);
    }

    /** One of the node's boolean extras (4: showing hint text), kept by androidx.core before API 26. */
    public void setBooleanProperty(int property, boolean value) {
        try {
            Method method = AccessibilityNodeInfoCompat.class.getDeclaredMethod("setBooleanProperty", int.class, boolean.class);
            method.setAccessible(true);
            method.invoke(compat, property, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("AccessibilityNodeInfoCompat.setBooleanProperty", e);
        }
    }
}
