/*
 * Finishes a MainActivity request. It always closes the camera, and it reports only while
 * requestId still equals the activity's lastFrameNanos, so a stale callback does nothing visible
 * beyond closing. Kind 0 sets the hint, resets capture and shows a message; any other kind
 * dismisses the dialog first and shows the import-failed text.
 */
package app.camera;

import com.mm.camera.MainActivity;
import com.mm.camera.R;

/**
 * Callback that finishes a MainActivity request if it is still the current one.
 */
public final class MainActivityTask implements Runnable {
	public final long requestId;
	public final MainActivity activity;
	public final int kind;
	public MainActivityTask(MainActivity mainActivity, long requestId, int kind) {
		this.kind = kind;
		this.activity = mainActivity;
		this.requestId = requestId;
	}
	@Override
	public final void run() {
		switch (this.kind) {
			case 0:
				MainActivity mainActivity = this.activity;
				if (this.requestId == mainActivity.lastFrameNanos) {
					mainActivity.closeCamera();
					mainActivity.hintText.setText("1/2");
					mainActivity.resetCapture();
					mainActivity.showMessage("1/2");
					return;
				}
				mainActivity.closeCamera();
				return;
			default:
				MainActivity mainActivity2 = this.activity;
				if (this.requestId == mainActivity2.lastFrameNanos) {
					mainActivity2.dismissDialog();
					mainActivity2.closeCamera();
					mainActivity2.showMessage(mainActivity2.getText(R.string.import_failed));
					return;
				}
				mainActivity2.closeCamera();
				return;
		}
	}
}
