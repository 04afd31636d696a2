package app.camera;

import android.content.DialogInterface;
import android.view.KeyEvent;

/** Swallows the back key, so a dialog can only be left through its buttons. */
public final class BackKeyListener implements DialogInterface.OnKeyListener {
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
