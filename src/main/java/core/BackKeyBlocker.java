/*
 * Dialog key listener that consumes the back key so it cannot dismiss the dialog; every other key
 * goes on to default handling.
 */
package core;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class BackKeyBlocker implements DialogInterface.OnKeyListener {
	@Override
	public final boolean onKey(DialogInterface d, int key, KeyEvent e) {
		// Consume the back key (KEYCODE_BACK)
		if (key == 4) {
			return true;
		}
		return false;
	}
}
