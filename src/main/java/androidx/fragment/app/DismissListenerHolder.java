package androidx.fragment.app;

import android.content.DialogInterface;

/**
 * A dialog host whose dismissal is reported to dismissListener.
 */
public final class DismissListenerHolder {
    public DialogInterface.OnDismissListener dismissListener;
}
