package androidx.fragment.app;

import android.content.DialogInterface;

/**
 * A dialog host whose dismissal is reported to v.
 */
public final class c_2 {
    public DialogInterface.OnDismissListener v;
}
