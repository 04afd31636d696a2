/*
 * Shows one of four long toasts on an ImageDetailActivity, chosen by type, after hiding the
 * controls overlay. Types 1 and 2 also re-enable the pager. Nothing happens once the activity is
 * destroyed.
 */
package app.camera;

import android.widget.Toast;

import com.mm.camera.ImageDetailActivity;

public final class ToastRunnable implements Runnable {

	public final int type;

	public final ImageDetailActivity activity;

	public ToastRunnable(ImageDetailActivity activity, int type) {
		this.type = type;
		this.activity = activity;
	}

	@Override public final void run() {
		// Any type other than 0, 1 or 2 shows the default message.
		switch (this.type) {
			case 0: {
				ImageDetailActivity activity = this.activity;
				// The destroyed check keeps a late run from touching views or showing a toast for
				// a destroyed activity.
				if (!activity.destroyed) {
					activity.controlsView.setOverlayShown(false);
					Toast.makeText(
							activity, 2131689604, Toast.LENGTH_LONG).show();
				}
				return;
			}
			case 1: {
				ImageDetailActivity activity = this.activity;
				if (!activity.destroyed) {
					activity.controlsView.setOverlayShown(false);
					activity.pager.setEnabled(true);
					Toast.makeText(
							activity, 2131689595, Toast.LENGTH_LONG).show();
				}
				return;
			}
			case 2: {
				ImageDetailActivity activity = this.activity;
				if (!activity.destroyed) {
					activity.controlsView.setOverlayShown(false);
					activity.pager.setEnabled(true);
					Toast.makeText(
							activity, 2131689597, Toast.LENGTH_LONG).show();
				}
				return;
			}

			default: {
				ImageDetailActivity activity = this.activity;
				if (!activity.destroyed) {
					activity.controlsView.setOverlayShown(false);
					Toast.makeText(
							activity, 2131689608, Toast.LENGTH_LONG).show();
				}
				return;
			}
		}
	}
}
